/*
 * Runs one write-then-fail servlet behind FilterJSF in a bare servlet context, then inside the
 * example webapp. Each time it checks three things: a normal request commits, a request that
 * throws after inserting leaves no row, and the error page receives the exception message and its
 * cause's trace. verifica makes three requests in order against a server on a free port and stops
 * it in finally.
 */
package br.com.quademex.jsf;

import static br.com.quademex.exemplo.ExemploTest.corpo;
import static br.com.quademex.exemplo.ExemploTest.endereco;
import static org.junit.Assert.assertTrue;

import br.com.quademex.exemplo.NotasBean;
import br.com.quademex.exemplo.Servidor;
import br.com.quademex.hibernate.HibernateUtil;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class FiltrosTest {

	/**
	 * Grava o parâmetro texto pelo bean do exemplo (sessão corrente) e lista as notas; com o parâmetro falhar, lança uma exceção depois de gravar
	 */
	private static final HttpServlet GRAVAR = new HttpServlet() {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			NotasBean notas = new NotasBean();
			notas.setTexto(req.getParameter("texto"));
			notas.salvar();
			if (req.getParameter("falhar") != null) {
				throw new ServletException("falha pedida", new IllegalStateException("causa da falha"));
			}
			// getCurrentSession only works while the filter keeps a session bound to this
			// request's thread.
			resp.getWriter().print(HibernateUtil.getSessionFactory().getCurrentSession().createNativeQuery("select texto from nota").list());
		}
	};

	@Test
	public void filterJSFNumContextoDeServlets() throws Exception {
		ServletContextHandler contexto = new ServletContextHandler();
		// Mapped for REQUEST dispatches only, so each client request passes through the filter
		// once.
		contexto.addFilter(new FilterHolder(new FilterJSF() {
			@Override
			public void init() {
			}
		}), "/*", EnumSet.of(DispatcherType.REQUEST));
		contexto.addServlet(new ServletHolder(GRAVAR), "/gravar");
		// Plain servlet at /erro.xhtml that prints the erro and stackTrace request attributes,
		// showing what the filter handed to the error page.
		contexto.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print("erro=" + req.getAttribute("erro") + "\nstackTrace=" + req.getAttribute("stackTrace"));
			}
		}), "/erro.xhtml");
		// The expected trace line comes from the IllegalStateException cause that GRAVAR throws.
		verifica(Servidor.iniciar(contexto, 0), "jsf", "stackTrace=Caused by: java.lang.IllegalStateException: causa da falha");
	}

	@Test
	public void filterToPrettyFacesNaAplicacaoDeExemplo() throws Exception {
		WebAppContext aplicacao = Servidor.aplicacao();
		// GRAVAR joins the example app's own chain, where the error page renders the trace inside
		// a pre element.
		aplicacao.addServlet(new ServletHolder(GRAVAR), "/gravar");
		verifica(Servidor.iniciar(aplicacao, 0), "pretty", "<pre>Caused by: java.lang.IllegalStateException: causa da falha");
	}

	private static void verifica(Server server, String nota, String stackTrace) throws Exception {
		try {
			String base = endereco(server) + "/gravar";
			assertTrue(corpo(base + "?texto=" + nota + "-ok").contains(nota + "-ok"));
			// corpo throws on a status of 400 or higher, so this failing request must still end in
			// a successful error-page response.
			String erro = corpo(base + "?falhar=1&texto=" + nota + "-falha");
			assertTrue(erro, erro.contains("falha pedida") && erro.contains(stackTrace));
			String notas = corpo(base);
			// The note from the failed request must be absent, which proves its insert was rolled
			// back.
			assertTrue(notas.contains(nota + "-ok") && !notas.contains(nota + "-falha"));
		} finally {
			server.stop();
		}
	}
}
