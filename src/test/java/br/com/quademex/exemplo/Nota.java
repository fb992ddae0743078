/*
 * Row bean filled by alias, so the quoted texto alias in NotasBean's query must match this
 * property.
 */
package br.com.quademex.exemplo;

import br.com.quademex.hibernate.query.QueryResult;

/**
 * Linha da consulta nativa de notas
 */
public class Nota extends QueryResult {

	private static final long serialVersionUID = 1L;

	private String texto;

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}
}
