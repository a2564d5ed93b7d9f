/*
 * Receives either the entered credentials or the cancellation of the prompt.
 */
package com.zenmeren.cointeractiveviewer.login;

/**
 * Answers of the login prompt.
 */
public interface ILoginManagerListener {

	void loginWithUsername(String username, String password);

	void loginCancelled();
}
