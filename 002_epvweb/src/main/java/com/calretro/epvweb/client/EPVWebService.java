/*
 * Declares the synchronous RPC contract, served under the relative path "epv", for fetching a
 * study's descriptor text and one image's pixels as bytes or 16-bit words.
 */
package com.calretro.epvweb.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * The client side stub for the RPC service.
 */
@RemoteServiceRelativePath("epv")
public interface EPVWebService extends RemoteService {
    String getStudyDescriptor(String studyid,String userid) throws IllegalArgumentException;
    /**
     * A studyid of "ping" makes the server return the caller's remote host instead of a
     * descriptor.
     */
    String getStudyDescriptor(String studyid) throws IllegalArgumentException;
  	byte[] getImageBytes(String studyid,int i,int t, int w, int h) throws IllegalArgumentException;
  	short[] getImageWords(String studyid,int i,int t, int w, int h) throws IllegalArgumentException;
}
