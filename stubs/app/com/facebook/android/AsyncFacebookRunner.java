/*
 * Serves graph requests from a static in-memory map, not the network: a GET returns the stored
 * JSON or an error object, and a POST to a feed or photos edge appends an item with a counter id.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the social network's SDK request runner, whose graph service can't be reached here.
 * It keeps the graph in memory: a GET answers the JSON stored under its path (see put), or an error
 * object where none is stored; a POST to <id>/feed or <id>/photos, for "me" or a stored id, adds the
 * item to that path's "data" and answers its new id; logout ends the session and answers "true".
 * Answers reach the listener on a worker thread, with the request's state.
 */
public class AsyncFacebookRunner
{
	public interface RequestListener
	{
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private static final Map<String, String> sGraph = new ConcurrentHashMap<String, String>();
	private static final AtomicLong sLastId = new AtomicLong();

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook)
	{
		mFacebook = facebook;
	}

	/** Stores the JSON that a GET of path answers. */
	public static void put(String path, String json)
	{
		sGraph.put(path, json);
	}

	public void logout(Context context, final RequestListener listener)
	{
		mFacebook.endSession();
		answer(listener, "true", null);
	}

	public void request(String graphPath, Bundle parameters, String httpMethod, RequestListener listener, Object state)
	{
		answer(listener, "POST".equals(httpMethod) ? post(graphPath, parameters) : getPath(graphPath), state);
	}

	private String getPath(String path)
	{
		String json = sGraph.get(path);
		return json != null ? json : error("Unknown path: " + path, "GraphMethodException");
	}

	private synchronized String post(String path, Bundle parameters)
	{
		int slash = path.lastIndexOf('/');
		String owner = slash < 0 ? "" : path.substring(0, slash);
		String edge = path.substring(slash + 1);
		if (!(edge.equals("feed") || edge.equals("photos")) || !(owner.equals("me") || sGraph.containsKey(owner)))
		{
			return error("Unsupported post request: " + path, "GraphMethodException");
		}
		try
		{
			String id = String.valueOf(sLastId.incrementAndGet());
			JSONObject item = new JSONObject().put("id", id);
			for (String key : parameters.keySet())
			{
				Object value = parameters.get(key);
				if (value instanceof String && !key.equals("access_token"))
				{
					item.put(key, value);
				}
				else if (value instanceof byte[])
				{
					item.put(key, ((byte[]) value).length + " bytes");
				}
			}
			String stored = sGraph.get(path);
			JSONObject list = stored != null ? new JSONObject(stored) : new JSONObject().put("data", new JSONArray());
			list.getJSONArray("data").put(item);
			sGraph.put(path, list.toString());
			return new JSONObject().put("id", id).toString();
		}
		catch (JSONException e)
		{
			return error(e.getMessage(), "JSONException");
		}
	}

	private static String error(String message, String type)
	{
		try
		{
			return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type)).toString();
		}
		catch (JSONException e)
		{
			throw new FacebookError(e.getMessage());
		}
	}

	private static void answer(final RequestListener listener, final String response, final Object state)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// Only onComplete is ever called here, with errors sent as JSON text, whereas the
				// SDK reports network failures through onIOException and the other exception
				// callbacks.
				listener.onComplete(response, state);
			}
		}.start();
	}
}
