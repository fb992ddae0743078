/*
 * Tests MailHelper against SMTP on local port 25, which must be free. That port is served by
 * GreenMail, started and stopped around each test, or by a raw socket that scripts the server
 * side. The tests check recipients, subject, body, attachment name and type, the static content
 * type setting, and that a malformed address or a wrong password delivers nothing. They also check
 * that STARTTLS is asked for when the server offers it.
 */
package br.com.quademex.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Envia pelo GreenMail, que faz o papel do servidor SMTP na porta 25 desta máquina (mailserver=localhost)
 */
public class MailHelperTest {

	private static final String REMETENTE = "remetente@localhost";

	/**
	 * JUnit builds a new test object for each test, so each test starts with an empty mailbox.
	 */
	private final GreenMail greenMail = new GreenMail(new ServerSetup(25, null, ServerSetup.PROTOCOL_SMTP));

	@Before
	public void inicia() {
		greenMail.start();
		// Account MailHelper logs into; the constructors pass this login and password.
		greenMail.setUser(REMETENTE, REMETENTE, "senha");
	}

	@After
	public void para() {
		greenMail.stop();
	}

	@Test
	public void enviaComAnexoATodosOsEnderecos() throws Exception {
		new MailHelper("outro@localhost", new String[] { "a@localhost", "b@localhost" }, "Assunto", "Corpo", REMETENTE, "senha", "nota.pdf", "%PDF-1.4".getBytes()).run();
		MimeMessage[] recebidas = greenMail.getReceivedMessages();
		// Two recipients give two stored copies, each listing both addresses; outro@localhost is
		// not among them.
		assertEquals(2, recebidas.length);
		for (MimeMessage recebida : recebidas) {
			assertArrayEquals(InternetAddress.parse("a@localhost, b@localhost"), recebida.getAllRecipients());
			assertEquals("Assunto", recebida.getSubject());
			Multipart partes = (Multipart) recebida.getContent();
			assertEquals("Corpo", partes.getBodyPart(0).getContent());
			BodyPart anexo = partes.getBodyPart(1);
			assertEquals("nota.pdf", anexo.getFileName());
			assertTrue(anexo.isMimeType("application/pdf"));
		}
	}

	@Test
	public void semSendTosEnviaSoASendToNoContentTypeDado() throws Exception {
		// CONTENT_TYPE is static, so finally restores text/plain before other tests run.
		MailHelper.setCONTENT_TYPE("text/html");
		try {
			new MailHelper("c@localhost", null, "Assunto", "<b>Corpo</b>", REMETENTE, "senha").run();
		} finally {
			MailHelper.setCONTENT_TYPE("text/plain");
		}
		MimeMessage[] recebidas = greenMail.getReceivedMessages();
		assertEquals(1, recebidas.length);
		assertArrayEquals(new Address[] { new InternetAddress("c@localhost") }, recebidas[0].getAllRecipients());
		assertTrue(((Multipart) recebidas[0].getContent()).getBodyPart(0).isMimeType("text/html"));
	}

	@Test
	public void enderecoMalFormadoOuSenhaErradaNaoEnviamNada() {
		// One malformed address in the list stops delivery to the valid one as well; run returns
		// normally in both cases.
		new MailHelper(null, new String[] { "a@localhost", "a@@localhost" }, "Assunto", "Corpo", REMETENTE, "senha").run();
		new MailHelper("a@localhost", null, "Assunto", "Corpo", REMETENTE, "errada").run();
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	public void pedeStarttlsAntesDaSenhaQuandoOServidorOferece() throws Exception {
		// Frees port 25 so the hand-written server below can bind it.
		greenMail.stop();
		try (ServerSocket servidor = new ServerSocket(25)) {
			// Runs on its own thread because it blocks on the SMTP dialog that this thread plays
			// by hand.
			Thread envio = new Thread(new MailHelper("a@localhost", null, "Assunto", "Corpo", REMETENTE, "senha"));
			envio.start();
			try (Socket cliente = servidor.accept()) {
				BufferedReader entrada = new BufferedReader(new InputStreamReader(cliente.getInputStream(), "US-ASCII"));
				OutputStream saida = cliente.getOutputStream();
				saida.write("220 localhost\r\n".getBytes("US-ASCII"));
				// Reads the client's EHLO line without checking it.
				entrada.readLine();
				// The EHLO reply advertises STARTTLS and AUTH together.
				saida.write("250-localhost\r\n250-STARTTLS\r\n250 AUTH PLAIN LOGIN\r\n".getBytes("US-ASCII"));
				// The next command must be STARTTLS, before any AUTH is sent.
				assertEquals("STARTTLS", entrada.readLine());
			}
			// Waits for the sending thread to return after the connection is closed.
			envio.join();
		}
	}
}
