/*
 * Uses the thread's current session, so every call needs a session bound and a transaction begun
 * around it.
 */
package br.com.quademex.exemplo;

import br.com.quademex.hibernate.HibernateUtil;

import java.util.List;

import org.hibernate.transform.Transformers;

/**
 * Bean de request do exemplo: grava a nota recebida em {@code texto} e lista as notas gravadas
 */
public class NotasBean {

	private String texto;

	public void salvar() {
		// A request without a texto parameter only lists and writes nothing.
		if (texto == null) {
			return;
		}
		HibernateUtil.getSessionFactory().getCurrentSession().createNativeQuery("insert into nota (texto) values (:texto)")
				.setParameter("texto", texto).executeUpdate();
		// The check runs after the insert, so the blank row disappears only if the thrown
		// exception rolls the transaction back.
		if (texto.trim().isEmpty()) {
			throw new IllegalArgumentException("Nota em branco");
		}
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	public List<Nota> getNotas() {
		// The quoted alias keeps lowercase texto for aliasToBean to find setTexto.
		return HibernateUtil.getSessionFactory().getCurrentSession().createNativeQuery("select texto as \"texto\" from nota")
				.setResultTransformer(Transformers.aliasToBean(Nota.class)).list();
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}
}
