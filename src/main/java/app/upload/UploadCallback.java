/*
 * Forwards upload outcomes to an UploadService. A success wraps the item in a single-element Uri
 * list for onResult, and a failure sends a message prefixed "Internal error: ". A RemoteException
 * from either call is logged and not rethrown.
 */
package app.upload;

import android.net.Uri;
import android.os.RemoteException;

import java.util.Collections;

import javax.annotation.Nonnull;

import common.UploadListener;
import common.UploadService;
import logging.AppLog;

public final class UploadCallback implements UploadListener
{
   //member variables
   //holds either the upload service or a plain string value
   public final Object service;
   
   //constructors
   public UploadCallback(UploadService service)
      { this.service = service; }
   public UploadCallback(UploadParams params)
      { this.service = params.value; }
   
   //methods
   @Override
   public void onSuccess(@Nonnull Object item)
   {
      // Requires the item to be a Uri and service to be an UploadService, as set by the first
      // constructor.
      try
      {((UploadService)this.service).onResult(Collections.singletonList((Uri)item));}
      catch (RemoteException err)
      {AppLog.log("", err);}
   }
   
   @Override
   public void onFailure(Throwable err)
   {
      try
         {((UploadService)this.service).onError("Internal error: " + err.getMessage());}
      catch (RemoteException exp)
      {AppLog.log("", exp);}
   }
}
