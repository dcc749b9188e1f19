package com.ai.toptea.sysm.auc;

import java.io.Serializable;

/**
 * The operator signed in; the sign-in layer puts one into the Context under Context.USER.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	public User(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
