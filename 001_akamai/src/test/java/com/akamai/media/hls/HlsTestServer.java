/*
 * Serves requests from an HttpServer on a loopback port chosen by the system. Each path is
 * answered from the classpath resources unless a test has registered a handler for it with put or
 * serveLive. Every handler calls log, so tests can check the Range and Cookie headers the client
 * sent. requests is a copy-on-write list because handlers run on server threads while tests read
 * it.
 */
package com.akamai.media.hls;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the test stream in src/test/resources/hls on 127.0.0.1, plus any path a test sets with
 * put(). Each request is logged as "path Range Cookie".
 */
public class HlsTestServer
{
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final HttpServer mServer;

	public HlsTestServer() throws IOException
	{
		// Port 0 lets the system pick a free port, and url reads the port actually bound.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// HttpServer routes a request to the context with the longest matching prefix, so this
		// root context gets only paths that no put registered.
		mServer.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				log(exchange);
				byte[] data = resource(exchange.getRequestURI().getPath());
				if (data == null)
					send(exchange, 404, new byte[0]);
				else
					send(exchange, 200, data);
			}
		});
		mServer.start();
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	public void put(String path, HttpHandler handler)
	{
		// createContext throws IllegalArgumentException if the path already has a context, so each
		// path can be put only once per server.
		mServer.createContext(path, handler);
	}

	/** The test stream served as live (media playlists without their end tag) under /live/. */
	public void serveLive()
	{
		put("/live/", exchange -> {
			log(exchange);
			String name = exchange.getRequestURI().getPath().substring("/live/".length());
			byte[] data = resource("/hls/" + name);
			if (name.endsWith("index.m3u8"))
				data = new String(data).replace("#EXT-X-ENDLIST", "").replace("#EXT-X-PLAYLIST-TYPE:VOD", "").getBytes();
			send(exchange, 200, data);
		});
	}

	public void stop()
	{
		mServer.stop(0);
	}

	public void log(HttpExchange exchange)
	{
		// A missing header is written as null, as in "/hls/low/seg0.ts null null".
		requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Range")
				+ " " + exchange.getRequestHeaders().getFirst("Cookie"));
	}

	public static byte[] resource(String path) throws IOException
	{
		InputStream in = HlsTestServer.class.getResourceAsStream(path);
		if (in == null)
			return null;
		try
		{
			return in.readAllBytes();
		}
		finally
		{
			in.close();
		}
	}

	public static void send(HttpExchange exchange, int code, byte[] data) throws IOException
	{
		// A length of -1 means no body, which is how the empty 404 reply is sent.
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
