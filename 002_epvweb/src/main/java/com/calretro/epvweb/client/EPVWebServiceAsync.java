/*
 * Mirrors each EPVWebService method as a void call whose result arrives later through the trailing
 * AsyncCallback; parameter lists must match the synchronous interface in order and type.
 */
package com.calretro.epvweb.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The async counterpart of <code>EPVWebService</code>.
 */
public interface EPVWebServiceAsync {
    void getStudyDescriptor(String studyid,String userid, AsyncCallback<String> callback) throws IllegalArgumentException;
    void getStudyDescriptor(String studyid, AsyncCallback<String> callback) throws IllegalArgumentException;
  	void getImageBytes(String studyid,int i,int t, int w, int h, AsyncCallback<byte[]> callback) throws IllegalArgumentException;
  	void getImageWords(String studyid,int i,int t, int w, int h, AsyncCallback<short []> callback) throws IllegalArgumentException;
}
