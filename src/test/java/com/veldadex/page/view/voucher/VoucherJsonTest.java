/*
 * Integration tests that run VoucherJson and VoucherJson_XP against a PostgreSQL workflow
 * database. Each test writes the same template into both template table pairs, so every case runs
 * both builders on one setup. A test inserts its template, pool rows and stored file, then calls
 * getJson with a mocked request whose session holds this test's UserContext. The @Before step
 * first deletes the rows keyed by JU1, JUI or JU1.txt, so tests do not see each other's data, and
 * outputs are compared as parsed JSON arrays.
 */
package com.veldadex.page.view.voucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.veldadex.common.bo.UserContext;
import com.veldadex.common.util.Paras;
import com.veldadex.pool.DataPool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONArray;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Both voucher pages on rows written to the workflow database; the templates are JU1, the instance JUI.
 */
public class VoucherJsonTest {
	/**
	 * This line separates groups of lines in a stored file; the expected outputs show how each
	 * builder treats it.
	 */
	private static final String SEPARATOR = "##################################################";
	/**
	 * Opened once for the class in connect and closed in close; it is used only to set up and
	 * clear rows through exec.
	 */
	private static Connection db;

	/**
	 * A new context for each test instance; call makes the mocked session return it under the key
	 * Paras.get("session").
	 */
	private UserContext user = new UserContext();

	@BeforeClass
	public static void connect() throws Exception {
		db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/workflow", "postgres", "");
	}

	@AfterClass
	public static void close() throws Exception {
		db.close();
	}

	@Before
	public void clean() throws Exception {
		// Clearing before each test also removes rows left behind by a run that stopped midway.
		exec("DELETE FROM pf46 WHERE pf46id='JU1'");
		exec("DELETE FROM pf47 WHERE pf47id='JU1'");
		exec("DELETE FROM PRT_TEMPLET_MAIN WHERE PRTID='JU1'");
		exec("DELETE FROM PRT_COMPARE WHERE PRTID='JU1'");
		exec("DELETE FROM wf_datapool WHERE instanceid='JUI'");
		exec("DELETE FROM wf_file WHERE filename='JU1.txt'");
	}

	@Test
	public void flagZeroFillsKeysAndTableColumnsWithThePoolFromTheDatabase() throws Exception {
		// Arguments come in key/value pairs: title is literal text, and fee is an expression
		// (leading =) over pool variables. The [#][n] and [##][n] keys describe table columns,
		// where $ stands for the column's field.
		template("0", "title", "No:5", "fee", "=amount*2", "[#][1]", "$", "[#][2]", "=$*10", "[##][2]", "$");
		// No pool is put into the session or the poolMap, so the values come from wf_datapool:
		// amount 21 gives fee 42. _TFN1 names other.txt, which is never stored, and _TFN2 names
		// JU1.txt, whose lines appear in the expected data.
		exec("INSERT INTO wf_datapool VALUES ('JUI','amount','21'), ('JUI','_TFN1','other.txt'), ('JUI','_TFN2','JU1.txt')");
		file("a~1\nb~2\n" + SEPARATOR + "\nc~3");

		// Traced through the expectation, a~1 keeps its first field ($) and turns 1 into 10
		// (=$*10), while c~3 below the separator keeps only its second field through [##][2].
		// VoucherJson puts a backslash before the title's colon and keeps the separator line;
		// VoucherJson_XP does neither.
		assertJson("[{'title':'No\\\\:5','fee':'42','tableData':['a~10','b~20','" + SEPARATOR + "','3']}]", call(false, "JUI"));
		assertJson("[{'title':'No:5','fee':'42','tableData':['a~10','b~20','3']}]", call(true, "JUI"));
	}

	@Test
	public void flagOneComputesEveryColumnPerLineWithTheSessionPool() throws Exception {
		// With flag 1, each key is a column computed for each file line, whose fields act as col1
		// and col2. So 3~4 gives 7, 5~6 gives 11, name 水 plus '费' gives 水费, and fixed stays x.
		template("1", "sum", "=col1+col2", "label", "=name+'费'", "fixed", "x");
		DataPool pool = pool("JUI", "name", "水", "_TFN1", "JU1.txt");
		// The session pool is the one whose _IS equals the requested instance id.
		user.setAttribute("datapool", pool);
		file("3~4\n5~6");

		assertJson("[{'tableData':['7~水费~x','11~水费~x']}]", call(false, "JUI"));
		assertJson("[{'tableData':['7~水费~x','11~水费~x']}]", call(true, "JUI"));
		// The per-line column variables must not remain in the session pool after the call.
		assertNull(pool.get("col1"));
	}

	@Test
	public void flagTwoSplitsTheFileIntoGroupsWithThePoolFromThePoolMap() throws Exception {
		// The session's current pool belongs to OTHER and names a file that does not exist, so the
		// expected output can only come from the JUI pool in the poolMap.
		template("2", "total", "=amt*2", "label", "Fee", "[#][1]", "=$*10");
		user.setAttribute("datapool", pool("OTHER", "_TFN1", "missing.txt"));
		user.getPoolMap().put("JUI", pool("JUI", "_TFN1", "JU1.txt"));
		// Each group between separators yields one object, and the <name>value</> pairs on its
		// first line set variables. So amt 5 gives total 10 and rows 10 and 20, and amt 7 gives
		// total 14 and row 30.
		file("<amt>5</><who>A</>\n1~x\n2~y\n" + SEPARATOR + "\n<amt>7</>\n3~z");

		String expected = "[{'total':'10','label':'Fee','tableData':['10~x','20~y']},{'total':'14','label':'Fee','tableData':['30~z']}]";
		assertJson(expected, call(false, "JUI"));
		assertJson(expected, call(true, "JUI"));
	}

	@Test
	public void aTemplateWithoutKeysGivesNothing() throws Exception {
		// A flag with no pf47 or PRT_COMPARE rows gives empty output instead of a JSON array.
		template("0");
		user.getPoolMap().put("JUI", pool("JUI"));

		assertEquals("", call(false, "JUI"));
		assertEquals("", call(true, "JUI"));
	}

	@Test
	public void noPoolOrNoInstanceGivesNothing() throws Exception {
		template("0", "title", "T");

		// No pool for JUI in the session, the poolMap or wf_datapool gives empty output, and so
		// does a blank instance id.
		assertEquals("", call(false, "JUI"));
		assertEquals("", call(true, "JUI"));
		assertEquals("", call(true, ""));
	}

	/**
	 * Mocks a request carrying prtid JU1 and the given instance id, whose session returns user,
	 * then calls the chosen builder directly without going through the servlet.
	 */
	private String call(boolean xp, String instanceId) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpSession session = mock(HttpSession.class);
		when(request.getParameter("prtid")).thenReturn("JU1");
		when(request.getParameter("instanceid")).thenReturn(instanceId);
		when(request.getSession()).thenReturn(session);
		when(session.getAttribute(Paras.get("session"))).thenReturn(user);
		return xp ? VoucherJson_XP.getJson(request) : VoucherJson.getJson(request);
	}

	private static void assertJson(String expected, String actual) {
		// Single quotes let the expectations be written without escapes; both sides are parsed
		// before they are compared.
		assertEquals(JSONArray.fromObject(expected.replace('\'', '"')), JSONArray.fromObject(actual));
	}

	private static DataPool pool(String instanceId, String... keyValues) {
		DataPool pool = new DataPool();
		// _IS holds the pool's instance id; the remaining arguments are key/value pairs, so their
		// count must be even.
		pool.put("_IS", instanceId);
		for (int i = 0; i < keyValues.length; i += 2) {
			pool.put(keyValues[i], keyValues[i + 1]);
		}
		return pool;
	}

	/** The same template JU1 in pf46/pf47 and in PRT_TEMPLET_MAIN/PRT_COMPARE. */
	private static void template(String flag, String... keyValues) throws Exception {
		// pf46 is scoped to the configured center id and stored with actflg '1'; the flag selects
		// how the builders lay out the data, as the flag tests show.
		exec("INSERT INTO pf46 (pf46id, pf46centerid, pf46actflg, pf46flag) VALUES ('JU1', ?, '1', ?)", Paras.get("centerid"), flag);
		exec("INSERT INTO PRT_TEMPLET_MAIN (PRTID, flag) VALUES ('JU1', ?)", flag);
		for (int i = 0; i < keyValues.length; i += 2) {
			// Each pair becomes one row in pf47 and one in PRT_COMPARE, so both builders read the
			// same keys.
			exec("INSERT INTO pf47 VALUES ('JU1', ?, '1', ?, ?)", Paras.get("centerid"), keyValues[i], keyValues[i + 1]);
			exec("INSERT INTO PRT_COMPARE VALUES ('JU1', ?, ?)", keyValues[i], keyValues[i + 1]);
		}
	}

	private static void file(String content) throws Exception {
		// Stores the content as JU1.txt, the name that the tests' _TFN entries refer to.
		exec("INSERT INTO wf_file VALUES ('JU1.txt', ?)", content);
	}

	private static void exec(String sql, String... values) throws Exception {
		try (PreparedStatement statement = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				// Each value is bound as a string, with positions starting at 1.
				statement.setString(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
	}
}
