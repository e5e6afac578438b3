/*
 * Rebuilds a request's parameters as a map from each name to its values. They come from the query
 * string and, for url-encoded POST bodies, from a separately supplied input stream. The parsed
 * MultiMap is cached on the instance, so the body stream is read at most once and later calls
 * return the same parameters. The body size is bounded by __maxFormContentSize.
 */
package biz.teldeno.webmetrics.agent.selenium;

import biz.teldeno.webmetrics.core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.openqa.jetty.http.EOFException;
import org.openqa.jetty.http.HttpFields;
import org.openqa.jetty.http.HttpRequest;
import org.openqa.jetty.util.ByteArrayOutputStream2;
import org.openqa.jetty.util.IO;
import org.openqa.jetty.util.MultiMap;
import org.openqa.jetty.util.StringUtil;
import org.openqa.jetty.util.UrlEncoded;

/** 
 * Only deals with application/x-www-form-urlencoded, not multipart/form-data.
 */
public class ClonedHttpRequest {
	private static final Log LOG = new Log(ClonedHttpRequest.class);
	
	/**
	 * Cap on the body bytes read, taken from the named system property with a default of 200000; a
	 * value of zero or less turns off the size checks below.
	 */
	public static int __maxFormContentSize = Integer.getInteger("org.eclipse.jetty.server.Request.maxFormContentSize", 200000).intValue();

	private MultiMap params;
	private HttpRequest httpRequest;
	private InputStream is;
	
	public ClonedHttpRequest(HttpRequest httpRequest, InputStream is)
	{
		this.httpRequest = httpRequest;
		this.is = is;
	}
	
	/* ------------------------------------------------------------ */
	/** Extract Parameters from query string and/or form _content.
	 */
	public Map<String, String[]> extractClonedParameters()
	{
		// params is assigned before any parsing below, so if a later step throws, the next call
		// returns whatever had been collected by then.
		if (params != null)
		{
			return params.toStringArrayMap();
		}
		 
        params=new MultiMap();        
        
        String encoding=httpRequest.getCharacterEncoding();
        // Without a request encoding the URI decodes its own parameters; otherwise the raw query
        // is decoded with that encoding.
        if (encoding==null)
            httpRequest.getURI().putParametersTo(params);
        else
        {
            String query=httpRequest.getURI().getQuery();
            if (query!=null)
                UrlEncoded.decodeTo(query,params, encoding);
        }

        String content_type= httpRequest.getField("Content-Type");
        if (content_type != null && content_type.length() > 0)
        {
            content_type = StringUtil.asciiToLowerCase(content_type);
            // Drops the header's parameters, so "application/x-www-form-urlencoded; charset=UTF-8"
            // compares as the bare type.
            content_type=HttpFields.valueParameters(content_type,null);  
            if ("application/x-www-form-urlencoded".equalsIgnoreCase(content_type) && "POST".equals(httpRequest.getMethod()))
            {
                int content_length = httpRequest.getIntField("Content-Length");
                if (content_length==0)                
                {
                    LOG.fine("No form content");
                }
                else
                {
                    try
                    {
                        // Add form params to request
                        int max =content_length;
                        // With a positive cap, a negative (unknown) length reads up to the cap. A
                        // declared length over the cap, such as 300000 against 200000, is rejected
                        // before anything is read.
                        if (__maxFormContentSize>0)
                        {
                            if (max<0)
                                max=__maxFormContentSize;
                            else if (max>__maxFormContentSize)
                                throw new IllegalStateException("Form too large");
                        }
                        ByteArrayOutputStream2 bout= new ByteArrayOutputStream2(max>0?(int)max:4096);
                        IO.copy(is, bout, max);	
                        // Reading exactly the cap while bytes are still available means the body
                        // was cut off, so it is rejected instead of being decoded in part.
                        if (bout.size()==__maxFormContentSize && is.available()>0)
                            throw new IllegalStateException("Form too large");
                        UrlEncoded.decodeTo(bout.getBuf(), 0, bout.getCount(), params,encoding);
                    }
                    catch(EOFException e) {}
                    catch(IOException e)
                    {
                    	// Only logged; like an early end of stream, the error leaves the query
                    	// parameters in place and drops the body parameters.
                    	LOG.warn(e.toString());
                    }
                }
            }
        }
     
        return params.toStringArrayMap();
	}
}
