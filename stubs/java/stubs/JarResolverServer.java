/*
 * Stand-in for the jar resolver server that phosphate.jarcache.JarResolverServletLoader talks to
 * (the real server can't be had here). It serves the jars of one directory through the project's
 * own JarResolver, whose timer rescans the directory, on 127.0.0.1 at http://127.0.0.1:PORT/PATH,
 * or over HTTPS when a keystore is given.
 *
 * Usage: JarResolverServer PORT PATH DIR [SCAN-SECONDS [KEYSTORE PASSWORD]]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import phosphate.jarcache.JarResolver;
import phosphate.jarcache.JarResolverEntry;

public class JarResolverServer implements HttpHandler
{
	private final JarResolver resolver;

	public JarResolverServer(JarResolver resolver)
	{
		this.resolver = resolver;
	}

	public static void main(String[] args) throws Exception
	{
		JarResolver resolver = new JarResolver(args.length > 3 ? Integer.parseInt(args[3]) : 5);
		resolver.add(new File(args[2]).getAbsoluteFile());
		InetSocketAddress addr = new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0]));
		HttpServer server;
		if (args.length > 5)
		{
			KeyStore ks = KeyStore.getInstance(new File(args[4]), args[5].toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, args[5].toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLSv1.2");
			ctx.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(addr, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ctx));
			server = https;
		}
		else
		{
			server = HttpServer.create(addr, 0);
		}
		server.createContext("/" + args[1], new JarResolverServer(resolver));
		server.start();
		System.out.println("Serving " + args[2] + " at " + addr + "/" + args[1]);
	}

	public void handle(HttpExchange ex) throws IOException
	{
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
		Map<String,String> q = new HashMap<String,String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			for (String pair : query.split("&"))
			{
				String[] kv = pair.split("=", 2);
				q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		String op = q.get("op");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int status = 200;
		if ("ping".equals(op))
		{
			body.write("pong\n".getBytes());
		}
		else if ("resolve".equals(op))
		{
			JarResolverEntry entry = resolver.resolve(q.get("file"));
			if (entry != null)
				body.write((entry.getFile().getPath() + "\n").getBytes("UTF-8"));
		}
		else if ("load".equals(op))
		{
			JarResolverEntry entry = resolver.lookup(q.get("jar"));
			if (entry == null)
			{
				status = 404;
			}
			else
			{
				byte[] bytes = Files.readAllBytes(entry.getFile().toPath());
				DataOutputStream dos = new DataOutputStream(body);
				dos.writeInt(entry.getSignature());
				dos.writeInt(bytes.length);
				dos.write(bytes);
			}
		}
		else if ("validate".equals(op) && q.get("jars") != null)
		{
			String[] names = q.get("jars").split(",");
			String[] sigs = q.get("sigs").split(",");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < names.length; i++)
				sb.append(i > 0 ? "," : "").append(valid(names[i], sigs[i]));
			body.write((sb + "\n").getBytes());
		}
		else if ("validate".equals(op))
		{
			body.write((valid(q.get("jar"), q.get("sig")) + "\n").getBytes());
		}
		else if (op != null)
		{
			status = 400;
		}
		ex.sendResponseHeaders(status, body.size() == 0 ? -1 : body.size());
		OutputStream os = ex.getResponseBody();
		body.writeTo(os);
		os.close();
	}

	private String valid(String name, String sig)
	{
		JarResolverEntry entry = resolver.lookup(name);
		return entry != null && String.valueOf(entry.getSignature()).equals(sig) ? "1" : "0";
	}
}
