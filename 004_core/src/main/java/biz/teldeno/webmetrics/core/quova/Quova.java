/*
 * Looks up geographic and network data for an IP address over HTTP. The constructor builds one
 * pooled client that every lookup call shares, allowing 30 connections in total and 6 per route,
 * over plain http on port 80. lookup signs the request, fetches the reply and reads the whole body
 * into one string. It then calls parse once per element in a fixed order, each call resuming where
 * the previous match ended, to fill a Response and its network and location parts.
 */
package biz.teldeno.webmetrics.core.quova;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class Quova
{
    /**
     * The key is sent in the query and also hashed into the signature, while secret is only hashed
     * and never sent.
     */
    private String key;
    private String secret;
    private DefaultHttpClient client;
    private ThreadSafeClientConnManager connectionManager;

    /**
     * Runs one lookup and prints the resulting Response.
     */
    public static void main(String args[])
    {
        Quova q = new Quova("YOUR_API_KEY", "YOUR_API_SECRET");
        Response r = q.lookup("203.0.113.10");
        System.out.println(r);
    }

    public Quova()
    {
        this("YOUR_API_KEY", "YOUR_API_SECRET");
    }

    public Quova(String key, String secret)
    {
        this.key = key;
        this.secret = secret;

        HttpParams params = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(params, 30);

        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(6);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));

        connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        client = new DefaultHttpClient(connectionManager, params);
    }

    public Response lookup(String ip)
    {
        MessageDigest md = null;
        try
        {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException("MD5 algorithm not found - this should never happen!");
        }

        // The signature is MD5 over key, secret and epoch seconds joined as text, so it differs
        // from one second to the next.
        long timeInSeconds = System.currentTimeMillis() / 1000;
        String input = key + secret + timeInSeconds;

        md.update(input.getBytes());
        // Signum 1 makes the digest a positive number, and %032x pads with leading zeros, so the
        // hex signature always has 32 characters.
        String sig = String.format("%032x", new BigInteger(1, md.digest()));

        String url = "http://api.quova.com/geodirectoryserver/v1/ipinfo/" + ip + "?apikey="
                + key + "&sig=" + sig;

        HttpGet httpget = new HttpGet(url);
        httpget.getRequestLine();

        CloseableHttpResponse response = null;
        try
        {
            response = client.execute(httpget);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // If execute failed, response stays null, so the body stays empty and lookup returns a
        // Response without setting any of its fields.
        HttpEntity entity = response != null ? response.getEntity() : null;

        StringBuilder sb = new StringBuilder();

        if (entity != null)
        {
            try
            {
                InputStream inputStream = entity.getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String readLine;
                // Lines are joined without separators, which is enough because parsing only
                // searches for tags.
                while (((readLine = bufferedReader.readLine()) != null))
                    sb.append(readLine);

                bufferedReader.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        String s = sb.toString();

        Response res = new Response();
        Object[] r;
        // Each call starts from the index the previous call returned, so elements must come in
        // this order. A tag that appears only before the last match is skipped, while a missing
        // tag leaves the index unchanged so later tags are still found.
        r = parse("ip_address", s, 0);
        if (r[0] != null) res.setIp((String) r[0]);
        r = parse("ip_type", s, (Integer) r[1]);
        // Only the exact text Mapped sets the flag true; any other ip_type value sets it false.
        if (r[0] != null) res.setMapped("Mapped".equals(r[0]));
        r = parse("organization", s, (Integer) r[1]);
        if (r[0] != null) res.getNetwork().setOrganization((String) r[0]);
        r = parse("carrier", s, (Integer) r[1]);
        if (r[0] != null) res.getNetwork().setCarrier((String) r[0]);
        r = parse("asn", s, (Integer) r[1]);
        // A non-numeric asn value makes parseInt throw NumberFormatException out of lookup.
        if (r[0] != null) res.getNetwork().setAsn(Integer.parseInt((String) r[0]));
        r = parse("continent", s, (Integer) r[1]);
        if (r[0] != null)
        {
            // An unrecognised continent name gives null, which is still stored.
            Continent continent = Continent.parse((String) r[0]);
            res.getLocation().setContinent(continent);
        }
        r = parse("country", s, (Integer) r[1]);
        if (r[0] != null) res.getLocation().setCountry((String) r[0]);
        r = parse("country_code", s, (Integer) r[1]);
        if (r[0] != null) res.getLocation().setCountryCode((String) r[0]);
        r = parse("state", s, (Integer) r[1]);
        if (r[0] != null) res.getLocation().setState((String) r[0]);
        r = parse("state_code", s, (Integer) r[1]);
        if (r[0] != null) res.getLocation().setStateCode((String) r[0]);
        r = parse("postal_code", s, (Integer) r[1]);
        if (r[0] != null) res.getLocation().setPostalCode((String) r[0]);
        r = parse("time_zone", s, (Integer) r[1]);
        if (r[0] != null) res.getLocation().setTimezone((String) r[0]);
        r = parse("area_code", s, (Integer) r[1]);
        if (r[0] != null) res.getLocation().setAreaCode((String) r[0]);
        return res;
    }

    // Returns {element text or null, index to continue searching from}
    private Object[] parse(String key, String data, int idx)
    {
        // Example for key asn: if <asn> starts at 100, the value starts at 100 + 2 + 3 = 105, just
        // past the tag, and the returned index is the closing tag's position + 6, just past
        // </asn>.
        int start = data.indexOf("<" + key + ">", idx);
        // Handing back the caller's index means a missing tag does not move the search forward.
        if (start == -1) return new Object[]{null, idx};
        int len = key.length();
        start += 2 + len;
        int end = data.indexOf("</" + key + ">", start);
        if (end == -1) return new Object[]{null, idx};
        String value = data.substring(start, end);
        if (value == null) return new Object[]{null, idx};
        return new Object[]{value, end + 3 + len};
    }
}
