/*
 * Serves voucher print data as JSON on two paths and picks the builder by servlet path:
 * /voucherJson_XP uses VoucherJson_XP, and the other mapped path uses VoucherJson.
 */
package com.veldadex.page.view.voucher;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 凭证打印页面读取的数据：/voucherJson 取自pf46/pf47，/voucherJson_XP 取自PRT_TEMPLET_MAIN/PRT_COMPARE
 */
@WebServlet({ "/voucherJson", "/voucherJson_XP" })
public class VoucherJsonServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String json;
		try {
			if ("/voucherJson_XP".equals(request.getServletPath())) {
				json = VoucherJson_XP.getJson(request);
			} else {
				json = VoucherJson.getJson(request);
			}
		} catch (Exception e) {
			// A failing builder becomes a ServletException before anything has been written to the
			// response.
			throw new ServletException(e);
		}
		// The charset is set before getWriter is called, so the writer encodes the text, Chinese
		// included, as UTF-8.
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(json);
	}
}
