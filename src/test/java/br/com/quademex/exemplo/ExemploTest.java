/*
 * Starts the example webapp on a free port over H2 and drives it by HTTP. Two notes written
 * through /notas both show in the list. A blank note redirects to the error page with its message
 * and leaves no blank row. A failing page reports its own path. Also supplies the address and body
 * helpers that FiltrosTest reuses.
 */
package br.com.quademex.exemplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.DriverManager;
import java.util.Scanner;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;

public class ExemploTest {

	@Test
	public void gravaNotasPelaUrlBonitaERecusaNotaEmBranco() throws Exception {
		// The H2 driver is registered by hand so that the check after stop can prove the
		// application deregisters it.
		DriverManager.registerDriver(new org.h2.Driver());
		Server server = Servidor.iniciar(Servidor.aplicacao(), 0);
		try {
			String base = endereco(server);
			corpo(base + "/notas?texto=abc");
			String notas = corpo(base + "/notas?texto=def");
			assertTrue(notas, notas.contains("<li>abc ") && notas.contains("<li>def "));

			HttpURLConnection branco = (HttpURLConnection) new URL(base + "/notas?texto=%20").openConnection();
			// Redirects are not followed, so the 302 and its Location header stay visible.
			branco.setInstanceFollowRedirects(false);
			assertEquals(302, branco.getResponseCode());
			String erro = branco.getHeaderField("Location");
			assertTrue(erro, erro.startsWith(base + "/erro.xhtml?cause="));
			assertTrue(corpo(erro).contains("Nota em branco"));
			// Matches an li whose text is only spaces, which a committed blank note would render.
			assertFalse(corpo(base + "/notas").matches("(?s).*<li> +</li>.*"));
			assertTrue(corpo(base + "/falha.xhtml?texto=abc").contains("Causa: Page: /falha.xhtml"));
		} finally {
			server.stop();
		}
		// Fails if any JDBC driver is still registered once the server has stopped.
		assertFalse(DriverManager.getDrivers().hasMoreElements());
	}

	/**
	 * Falha sem mensagem na conversão, como um NullPointerException lançado sem texto
	 */
	public static class ConversorSemMensagem implements Converter {

		@Override
		public Object getAsObject(FacesContext context, UIComponent component, String value) {
			throw new NullPointerException();
		}

		@Override
		public String getAsString(FacesContext context, UIComponent component, Object value) {
			return String.valueOf(value);
		}
	}

	public static String endereco(Server server) {
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static String corpo(String url) throws Exception {
		try (Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8")) {
			// The \A delimiter makes the whole stream one token. next() throws on an empty body,
			// and openStream throws on a status of 400 or higher.
			return scanner.useDelimiter("\\A").next();
		}
	}
}
