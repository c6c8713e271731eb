/*
 * Wraps a status code and message. Success is set only when status equals "200" exactly, so "200
 * OK" does not count, and a null status throws in the constructor.
 */
package com.galmebex.dp.books.android.net.model;

public class RequestModel {

    private String status = "";
    private String message = "";
    private boolean isSuccess = false;

    public RequestModel(String status,String msg) {
        this.status = status;
        this.message = msg;
        if(status.equals("200")) {
            isSuccess = true;
        }
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String toString() {
        return status +  ": " + message;
    }

}
