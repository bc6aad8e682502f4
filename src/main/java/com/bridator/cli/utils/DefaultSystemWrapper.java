/*
 * Gives the shell its real console, stdout, process exit and HTTP access. HTTP calls share one
 * JAX-RS client, set up in the constructor with timeouts and multipart support. Each request
 * builds its URL from the server address currently selected in BridatorCLI. Typed variants send
 * the raw request first, then read the body into the requested type whatever the HTTP status.
 */
package com.bridator.cli.utils;

import com.bridator.cli.BridatorCLI;

import java.io.PrintStream;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.MultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

public class DefaultSystemWrapper implements SystemWrapper {

    public static final String CTX_PATH = "/bridator";
    
    /**
     * Public and not final, but read only in the constructor, so a change affects only wrappers
     * created afterwards.
     */
    public static int CONNECT_TIMEOUT = 1000;
    
    private Client client = ClientBuilder.newClient();
    
    public DefaultSystemWrapper() {
        // Jersey reads these timeouts in milliseconds: 1 second to connect and 2 seconds to read.
        client.property("jersey.config.client.connectTimeout", CONNECT_TIMEOUT);
        client.property("jersey.config.client.readTimeout", 2000);
        client.property("jersey.config.client.chunkedEncodingSize", 1024);
        // Without this feature the client could not write the MultiPart entities that httpPost
        // sends.
        client.register(MultiPartFeature.class);
    }
    
    @Override
    public String readLine(String prompt) {
        // Reads through the JVM's interactive console, which also shows the prompt.
        return System.console().readLine(prompt);
    }
    
    @Override
    public void println(String str) {
        System.out.println(str);
    }
    
    @Override
    public PrintStream out() {
        return System.out;
    }
    
    @Override
    public void exit(int statusCode) {
        System.exit(statusCode);
    }
    
    @Override
    public Response httpGet(String path, Map<String, Object[]> params) {
        WebTarget uri = getWebTarget(path);
        if (params != null) {
            for (String param : params.keySet()) {
                // WebTarget is immutable, so queryParam returns a new target and must be
                // reassigned. A key with several values repeats, e.g. tag -> [a, b] gives
                // ?tag=a&tag=b. A null map adds no query string.
                uri = uri.queryParam(param, params.get(param));
            }
        }
        
        return uri.request().get();
    }
    
    @Override
    public <T> T httpGet(String path, Map<String, Object[]> params, Class<T> clz) {
        Response resp = httpGet(path, params);
        // The body is read into the given type, e.g. JsonObject, with no status check, so an error
        // reply is parsed the same way as a success.
        return resp.readEntity(clz);
    }

    @Override
    public <T> T httpGet(String path, Map<String, Object[]> params, GenericType<T> gt) {
        Response resp = httpGet(path, params);
        return resp.readEntity(gt);
    }

    @Override
    public Response httpPost(String path, MultiPart multiPart) {
        WebTarget webTarget = getWebTarget(path);
        
        // Asks for a JSON reply and takes the entity's content type from the multipart itself.
        return webTarget.request(MediaType.APPLICATION_JSON_TYPE)
            .post(Entity.entity(multiPart, multiPart.getMediaType()));
    }
    
    @Override
    public <T> T httpPost(String path, MultiPart multiPart, Class<T> clz) {
        Response response = httpPost(path, multiPart);
        return response.readEntity(clz);
    }

    @Override
    public <T> T httpPost(String path, MultiPart multiPart, GenericType<T> gt) {
        Response response = httpPost(path, multiPart);
        return response.readEntity(gt);
    }
    
    private WebTarget getWebTarget(String path) {
        return client.target("http://" + BridatorCLI.inetAddrs[BridatorCLI.inetAddrIdx].getHostString() + ":" + BridatorCLI.inetAddrs[BridatorCLI.inetAddrIdx].getPort() + CTX_PATH + path);
    }
}
