/*
 * Supplies the Epson LWPrint SDK with one label page: a layout form read from app assets, plus the
 * text and QR bitmap set beforehand through the setters. Which form is used depends on whether the
 * text is blank. Every text or bitmap request returns the same stored value whatever content name
 * or page index is asked for. The start and end callbacks only log.
 */
package com.MeltaRa.print.epson;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.epson.lwprint.sdk.LWPrintDataProvider;

import java.io.IOException;
import java.io.InputStream;

/**
 * Dataprovider for Print SDK transactions.
 */

public class SLDataProvider implements LWPrintDataProvider {

  private static final String TAG = "SLDataProvider";
  private final Context mContext;
  /**
   * Kept between calls so the stream opened for the previous request can be closed before a new
   * one is opened.
   */
  InputStream _formDataInputStream;
  
  private Bitmap mQRCode;
  private String mPrintText;
  
  public SLDataProvider(Context context) {
      mContext = context;
  }

  @Override
  public void startOfPrint() {
      Log.d(TAG, "startOfPrint");
  }

  @Override
  public void endOfPrint() {
      Log.d(TAG, "endOfPrint");
  }

  @Override
  public void startPage() {
      Log.d(TAG, "startPage");
  }

  @Override
  public void endPage() {
      Log.d(TAG, "endPage");
  }

  @Override
  public int getNumberOfPages() {
      // A label is always a single page.
      return 1;
  }

  @Override
  public InputStream getFormDataForPage(int pageIndex) {
      Log.d(TAG, "getFormDataForPage: pageIndex=" + pageIndex);
      
      // clean up stream
      if (null !=_formDataInputStream ) {
          try {
              _formDataInputStream.close();
          } catch (IOException e) {
              Log.e(TAG, e.toString(), e);
          }
      }
      
      // prepare stream
      try {
          AssetManager assets = mContext.getResources().getAssets();
          
          String printText = this.getPrintText();
          // Text that is null, empty or only whitespace, such as "  ", selects the QR-only form.
          // Any other text selects the form with a text area.
          if ( !(printText == null || printText.trim().length() == 0) ) 
        	  _formDataInputStream = assets.open("print/epson_label_qrcode_text.xml");          
          else 
        	  _formDataInputStream = assets.open("print/epson_label_qrcode_only.xml");
          
      } catch (IOException e) {
          // An asset that fails to open is only logged here.
          Log.e(TAG, e.toString(), e);
      }

      return _formDataInputStream;
  }

  @Override
  public String getStringContentData(String contentName, int pageIndex) {
      Log.d(TAG, "getStringContentData: contentName=" + contentName
              + ", pageIndex=" + pageIndex);
      // contentName is ignored, so every text field in the form gets the same text.
      return this.getPrintText();
  }

  @Override
  public Bitmap getBitmapContentData(String contentName, int pageIndex) {
      Log.d(TAG, "getBitmapContentData: contentName=" + contentName
              + ", pageIndex=" + pageIndex);
      
      // Every image field in the form gets the same QR bitmap, which is null if setQRCode was
      // never called.
      return this.getQRCode();
  }
  
  public String getPrintText() {
	  return mPrintText;
  }
  
  public void setPrintText(String printText) {
	  this.mPrintText = printText;
  }
  
  
  public Bitmap getQRCode() {
	  return mQRCode;
  }
  
  public void setQRCode(Bitmap qrCode) {
	  this.mQRCode = qrCode;
  }
  
}
