/*
 * Sends one email, with an optional single PDF attachment, through an SMTP server using
 * authentication and STARTTLS, and is meant to run on its own thread as a Runnable. The
 * constructors capture the recipients, subject, body, sender credentials and attachment. run picks
 * the recipient list and hands it to sendSSLMessage, which builds a multipart message and sends
 * it. Send errors are printed and logged, not rethrown. The body's content type is a static shared
 * by all instances.
 */
package br.com.quademex.mail;

import br.com.quademex.properties.PropertiesLoader;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.Logger;

public class MailHelper implements Runnable {

	private static Logger logger = Logger.getLogger(MailHelper.class.getCanonicalName());
	private final String sendTo;
	private final String subject;
	private final String message;
	private final String from;
	private final String passwd;
	/**
	 * When non-null and non-empty, this list replaces sendTo entirely.
	 */
	private final String[] sendTos;
	/**
	 * Attached only when non-null and non-empty; otherwise the multipart holds just the text part.
	 */
	private final byte[] anexo;
	private final String nmAnexo;

	/**
	 * Read once when the class loads; every send uses this host with the fixed port 25.
	 */
	private static final String SMTP_HOSTNAME  = PropertiesLoader.getValor("mailserver");
	private static final String SMTP_PORT = "25";

	private static String CONTENT_TYPE = "text/plain";


	public MailHelper(String sendTo, String[] sendTos, String subject, String message, String from, String passwd) {

		super();
		this.sendTo = sendTo;
		this.sendTos = sendTos;
		this.subject = subject;
		this.message = message;
		this.from = from;
		this.passwd = passwd;
		this.anexo = null;
		this.nmAnexo = null;
	}

	public MailHelper(String sendTo, String[] sendTos, String subject, String message, String from, String passwd, String nmAnexo, byte[] anexo) {

		super();
		this.sendTo = sendTo;
		this.sendTos = sendTos;
		this.subject = subject;
		this.message = message;
		this.from = from;
		this.passwd = passwd;
		this.anexo = anexo;
		this.nmAnexo = nmAnexo;
	}
	
	/**
	 * Wraps one address into a one-element array. The array overload catches MessagingException
	 * itself, so nothing is thrown from here in practice.
	 */
	private void sendSSLMessage(String sendTo) throws MessagingException {

		this.sendSSLMessage(new String[] {sendTo});
	}

	private void sendSSLMessage(String[] sendTo) {

		Properties props = new Properties();

		props.put("mail.smtp.host", SMTP_HOSTNAME);
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.port", SMTP_PORT);
		props.put("mail.smtp.starttls.enable", "true");
		
		// a fresh session per message, so each sender authenticates with its own credentials
		javax.mail.Session session = javax.mail.Session.getInstance(props,
				new javax.mail.Authenticator() {

			protected PasswordAuthentication getPasswordAuthentication() {

				return new PasswordAuthentication(from, passwd);

			}
		});

		try {

			MimeMessage msg = new MimeMessage(session);

			InternetAddress addressFrom = new InternetAddress(from);
			
			msg.setFrom(addressFrom);
			
			Multipart mp = new MimeMultipart();
			
			// create and fill the first message part
			MimeBodyPart textoEmail = new MimeBodyPart();
			
			textoEmail.setContent(message, CONTENT_TYPE);
			
			mp.addBodyPart(textoEmail);
			
			// create the second message part for the attachments
			if ((anexo != null) && (anexo.length > 0)) {

				MimeBodyPart anexoEmail = new MimeBodyPart();

				// Always typed as application/pdf, whatever the bytes are, and named nmAnexo.
				anexoEmail.setDataHandler(new DataHandler(new ByteArrayDataSource(anexo, "application/pdf")));
				anexoEmail.setFileName(nmAnexo);

				mp.addBodyPart(anexoEmail);
			} 

			// Each address is parsed on its own; one malformed entry makes the InternetAddress
			// constructor throw, so the message is not sent to anyone.
			InternetAddress[] addressTo = new InternetAddress[sendTo.length];

			for (int i = 0; i < sendTo.length; i++) {

				addressTo[i] = new InternetAddress(sendTo[i]);
			}

			msg.setRecipients(Message.RecipientType.TO, addressTo);

			msg.setSubject(subject);
			msg.setContent(mp);
			
			Transport.send(msg);

		} catch (MessagingException e) {

			System.out.println(e);
			logger.error("Erro no envio de email!", e);
		}
	}

	@Override
	public void run() {

		try {

			// For example, with sendTo "a@x" and sendTos {"b@x","c@x"}, the mail goes only to b
			// and c.
			if ((sendTos == null || sendTos.length == 0)) {
				sendSSLMessage(this.sendTo);

			}
			else {
				sendSSLMessage(sendTos);
			}
		}
		catch (MessagingException e) {

			System.out.println(e);
			logger.error("Erro no envio de email!", e);
		}
	}

	public static String getCONTENT_TYPE() {

		return CONTENT_TYPE;
	}

	/**
	 * The field is static, so this changes the body type for messages built afterwards by every
	 * instance, including ones running on other threads.
	 */
	public static void setCONTENT_TYPE(String contentType) {

		CONTENT_TYPE = contentType;
	}
}
