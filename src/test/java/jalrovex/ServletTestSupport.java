/*
 * Starts one embedded Jetty server per test class on a free loopback port, mounting the upload
 * servlet under three paths and the download servlet under one, all sharing a temporary directory.
 * Subclasses send real HTTP requests through post, upload and download. They turn the replies into
 * JSON, data set rows or bytes with answer, rows and read. The server, its address and the
 * directory are static, so every test in a class shares them until stopServer runs.
 */
package jalrovex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import jalrovex.servlet.XExcelDownload;
import jalrovex.servlet.XExcelUpload;

/** Runs the servlets in an embedded Jetty on loopback and sends them real HTTP requests. */
public abstract class ServletTestSupport {
	private static Server server;
	private static String baseUrl;
	protected static String tempDir;

	@BeforeClass
	public static void startServer() throws Exception {
		// Every servlet gets this folder as TEMP_DIR, and the upload test lists its upload
		// subfolder to see what is left behind.
		tempDir = Files.createTempDirectory("jalrovex").toString();
		// few threads, so that Jetty reuses them as a busy server does
		server = new Server(new QueuedThreadPool(4, 1));
		// No port is set, so the connector binds a free one. Its number is known only after start,
		// which is why baseUrl is built last.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		// Lifting the form size limit lets the download tests post forms that hold tens of
		// thousands of values.
		context.setMaxFormContentSize(-1); // as WEB-INF/jetty-web.xml
		addServlet(context, XExcelUpload.class, "/XExcelUpload", tempDir, null);
		addServlet(context, XExcelDownload.class, "/XExcelDownload", tempDir, null);
		// The DRM paths run the same servlet with a DRM class named, and the second path names a
		// class that the upload test expects to fail to load.
		addServlet(context, XExcelUpload.class, "/XExcelUploadDrm", tempDir, "drm.PlainFileDrm");
		addServlet(context, XExcelUpload.class, "/XExcelUploadBadDrm", tempDir, "drm.NoSuchDrm");
		server.setHandler(context);
		server.start();
		baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
	}

	private static void addServlet(ServletContextHandler context, Class<? extends Servlet> servlet, String path, String tempDir, String drmClass) {
		ServletHolder holder = new ServletHolder(servlet);
		holder.setInitParameter("TEMP_DIR", tempDir);
		if (drmClass != null) holder.setInitParameter("DRM_CLASS_PATH", drmClass);
		context.addServlet(holder, path);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * The body goes out when its stream closes, and callers read the status or reply from the
	 * returned connection.
	 */
	protected static HttpURLConnection post(String path, String contentType, byte[] body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", contentType);
		con.setRequestProperty("User-Agent", "Mozilla/5.0 Chrome/120.0 Safari/537.36");
		try (OutputStream out = con.getOutputStream()) {
			out.write(body);
		}
		return con;
	}

	/** Posts a file and form fields (name, value, ...) as multipart and returns the JSON answer. */
	protected static JSONObject upload(String path, String fileName, byte[] file, String... fields) throws IOException {
		String boundary = "jalrovexBoundary" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// fields must hold name and value pairs; an odd length throws
		// ArrayIndexOutOfBoundsException at the missing value.
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(file);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return answer(post(path, "multipart/form-data; boundary=" + boundary, body.toByteArray()));
	}

	/**
	 * getInputStream throws IOException on an error status, so tests that expect one read
	 * getResponseCode instead.
	 */
	protected static JSONObject answer(HttpURLConnection con) throws IOException {
		try (InputStream in = con.getInputStream()) {
			return (JSONObject) JSONValue.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
	}

	@SuppressWarnings("unchecked")
	protected static List<List<String>> rows(JSONObject answer) {
		// json-simple's JSONArray is a List, so the rows array of the first data set casts
		// directly.
		return (List<List<String>>) ((JSONObject) ((JSONArray) answer.get("dataSets")).get(0)).get("rows");
	}

	/** Posts the form to XExcelDownload, each value URL-encoded once more as the grid does. */
	protected static HttpURLConnection download(Map<String, String> form) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : form.entrySet()) {
			if (body.length() > 0) body.append('&');
			// Each value is encoded twice: a % becomes %25 and then %2525, so the servlet's own
			// form decoding leaves %25 for it to decode once more.
			body.append(field.getKey()).append('=').append(URLEncoder.encode(URLEncoder.encode(field.getValue(), "UTF-8"), "UTF-8"));
		}
		return post("/XExcelDownload", "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	protected static byte[] read(HttpURLConnection con) throws IOException {
		try (InputStream in = con.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}
}
