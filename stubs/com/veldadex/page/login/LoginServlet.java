package com.veldadex.page.login;

import com.veldadex.common.bo.UserContext;
import com.veldadex.common.util.Paras;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the platform's sign-in, which is not part of this project: it checks nothing and
 * puts a new UserContext into the session under Paras.get("session").
 */
@WebServlet("/login")
public class LoginServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.getSession().setAttribute(Paras.get("session"), new UserContext());
		response.getWriter().write("signed in");
	}
}
