/*
 * Unchecked exception carrying only a message, thrown by the encoding and decoding methods.
 */
package com.galmebex.member;

public class MemberException extends RuntimeException {
 public MemberException( String message ) {
   super( message );
 }
}
