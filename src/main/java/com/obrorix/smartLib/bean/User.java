/*
 * Jackson bean for an API user: an id, a login, a password and the Group it belongs to, read as a
 * nested object. Unknown properties are ignored. Unlike Item, no field is excluded from
 * serialization.
 */
package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;

/**
 * API user (com.obrorix.secu.User). login and password build the basic auth of the calls made on
 * its behalf.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({ @JsonSubTypes.Type(name = "group", value = Group.class) })
public class User extends ObrorixJson {

	private static final long serialVersionUID = 4279928222969711269L;

	private Integer id;
	private String login;
	private String password;
	private Group group;

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}

	public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	public Group getGroup() {
		return group;
	}
	public void setGroup(Group group) {
		this.group = group;
	}

}
