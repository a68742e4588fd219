/*
 * Uploads a file and a set of string fields to a URL as one multipart POST through Volley, and
 * hands the reply back as a JSONObject. The constructor builds the multipart entity once, and
 * Volley later reads both the content type and the body bytes from that same entity. The reply is
 * decoded as UTF-8 text, then parsed as JSON when it is delivered.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiPartRequest extends Request<String>
{
	private final Response.Listener<JSONObject> mListener;
	private static final String FILE_PART_NAME = "photo";
	private static final String STRING_PART_NAME = "text";

	public final File mFilePart;
	public final Map<String, String> mParams; 

	/**
	 * Shared by getBodyContentType and getBody, so the boundary in the header matches the one in
	 * the body.
	 */
	private MultipartEntity entity = new MultipartEntity();

	public MultiPartRequest (Integer method, String url, Map<String, String> params, 
			File file, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) 
	{
		super(Method.POST, url, errorListener);
		
		this.mListener = responseListener;
		this.mFilePart = file;
		this.mParams = params;

		// Runs while the request is built, before Volley asks for the body; a null params map
		// throws NullPointerException here.
		buildMultipartEntity();
	}

	private void buildMultipartEntity ()
	{
		entity.addPart(FILE_PART_NAME, new FileBody(mFilePart));
		try
		{
			Charset chars = Charset.forName("UTF-8");

			for ( Map.Entry<String, String> entry : mParams.entrySet() )
			{
				System.out.println( entry.getKey() + "/" + entry.getValue() );
				// Each map entry is its own part, named by its key, with its value as the body.
				entity.addPart(entry.getKey(), new StringBody( entry.getValue(), chars ));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			// The loop stops at the failing entry, so later fields are left out while the request
			// still goes ahead.
			VolleyLog.e("UnsupportedEncodingException");
		}
	}


	@Override
	public String getBodyContentType() 
	{
		return entity.getContentType().getValue();
	}

	
	@Override
	public byte[] getBody() throws AuthFailureError 
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try 
		{
			entity.writeTo(bos);
		} 
		catch (IOException e) 
		{
			// Whatever was written before the failure is still returned as the body.
			VolleyLog.e("IOException writing to ByteArrayOutputStream");
		}
		return bos.toByteArray();
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) 
	{
	
		// Response headers are not parsed; the cache entry is whatever getCacheEntry holds.
		return Response.success(new String(response.data, Charset.forName("UTF-8")), getCacheEntry());
	}
	
	
	@Override
	protected void deliverResponse(String response) 
	{
		try 
		{
			// The listener is called only when the response parses as JSON; otherwise the error
			// listener gets a ParseError.
			JSONObject j = new JSONObject(response);
			mListener.onResponse(j);
		}
		catch( JSONException e )
		{
			deliverError(new ParseError(e));
		}
		
	}
	
	
	/**
	 * Returns the live entity, so parts added through it change the body that is sent.
	 */
	public MultipartEntity getEntity()
	{
		return entity;
	}
	
	
	
	
}
