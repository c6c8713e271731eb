/*
 * Runs the member lookup program's main against a backend stub and checks what it prints, and
 * checks that MemberCrypt's decode undoes its encode. run starts the stub on port 80, redirects
 * System.out into a UTF-8 buffer and calls main with one account. In finally it restores the
 * stream and stops the stub, so a lookup that throws leaves neither in place.
 */
package com.galmebex.dp.books.android;

import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import com.galmebex.member.GetMemberInfo;
import com.galmebex.member.MemberCrypt;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** J52: the member lookup program against the member service, and MemberCrypt's round trip. */
public class MemberTest {

	private static String run(String account) throws Exception {
		BackendServer server = new BackendServer("stubs/backend-data.json");
		server.start(80);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on, so each line main prints lands in the buffer before the stream is
		// swapped back.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			GetMemberInfo.main(new String[] {account});
		} finally {
			System.setOut(out);
			server.stop();
		}
		// The buffer is decoded with the same charset the PrintStream wrote in.
		return buf.toString("UTF-8");
	}

	@Test
	public void lookupPrintsTheMembersData() throws Exception {
		String out = run("alice");
		assertTrue(out, out.contains("Status : success") && out.contains("Status_Code : 200") && out.contains("email=alice@example.com"));
	}

	@Test
	public void unknownAccountPrintsItsError() throws Exception {
		String out = run("nobody");
		// An unknown account must still print a fail status, a 404 code and the account name it
		// looked for.
		assertTrue(out, out.contains("Status : fail") && out.contains("Status_Code : 404") && out.contains("nobody"));
	}

	@Test
	public void codecRoundTrips() throws Exception {
		// The timestamp makes the text different on each run, so the round trip is not checked
		// against a single fixed input.
		String text = "alice-" + System.currentTimeMillis();
		assertTrue(text.equals(new String(MemberCrypt.decode(MemberCrypt.encode(text.getBytes())))));
	}
}
