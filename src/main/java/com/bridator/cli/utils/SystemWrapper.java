/*
 * Declares the facade commands receive through setSystemWrapper: console input, output, process
 * exit, and HTTP GET and multipart POST to the server. Each HTTP call comes as a raw Response or
 * read into a Class or GenericType, so another implementation can stand in for the real system.
 */
package com.bridator.cli.utils;

import java.io.PrintStream;
import java.util.Map;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * A facade for communicating with the system hosting the shell.
 *
 */
public interface SystemWrapper {

    public String readLine(String prompt);
    
    public void println(String str);
    
    public PrintStream out();
    
    public void exit(int statusCode);
    
    /**
     * Paths are relative to the server context. params maps each query name to its values.
     */
    public Response httpGet(String path, Map<String, Object[]> params);
    
    public <T> T httpGet(String path, Map<String, Object[]> params, Class<T> clz);
    
    public <T> T httpGet(String path, Map<String, Object[]> params, GenericType<T> gt);
    
    public Response httpPost(String path, MultiPart multiPart);
    
    public <T> T httpPost(String path, MultiPart multiPart, Class<T> clz);
    
    public <T> T httpPost(String path, MultiPart multiPart, GenericType<T> gt);
}
