/*
 * Builds one page's landscape and portrait EvroToPage objects off the UI thread from one element
 * of a parsed node list, and stores them in the shared GlobalVariables arrays under the page's
 * numeric id. The constructor takes the element index and an orientation flag, and together with
 * the pagelink attribute these choose the branch. When pagelink is set and the flag is 1, sizes
 * come from attributes and are also recorded in the size arrays. When pagelink is empty and the
 * flag is 0, sizes come from the app's screen height and width. Any other pairing writes nothing.
 */
package com.alterel.android;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.VideoView;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoadPages extends AsyncTask<String, String, String> {

  Context                context;
  GlobalVariables appState;
  NodeList               nodeList      = null;
  int                    index         = -1;
  int                    orientation   = -1;
  VideoView videoview;
  
  public LoadPages(Context context, NodeList nodeList, int index, int orientation, VideoView videoView) {
    this.context = context;
    // The context must be the GlobalVariables application object, or this cast throws
    // ClassCastException.
    this.appState = (GlobalVariables) context;
    this.nodeList = nodeList;
    this.index = index;
    this.orientation = orientation;
    this.videoview=videoView;
  }//end constructor
  
  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }//end onPreExecute
  
  @Override
  protected String doInBackground(String... args) {
    if (nodeList != null) {
      if (nodeList.getLength() > 0) {
        // The index must be in range: NodeList.item returns null otherwise, and getAttribute then
        // throws.
        Element e = (Element) nodeList.item(index);
        String id = e.getAttribute("id");
        String sph = e.getAttribute("sph");
        String spw = e.getAttribute("spw");
        String slw = e.getAttribute("slw");
        String slh = e.getAttribute("slh");
        String pagelink = e.getAttribute("pagelink");         
        NodeList nl = null;

        // Both pages get the same child node list of this element.
        nl = nodeList.item(index).getChildNodes();
        
        try {
          // Example: pagelink "p2" with orientation 1 takes this branch, and so does any other
          // non-empty link with orientation 1.
          if (!"".equals(pagelink) && orientation == 1) {
            // A missing attribute reads as "", so parseInt throws here before any write. With id
            // "3", slh "1080" and slw "1920", index 3 of the landscape arrays gets height 1080 and
            // width 1920.
            appState.pagesSizeLandscapeHeight[Integer.parseInt(id)] = Integer.parseInt(slh);
            appState.pagesSizeLandscapeWidth[Integer.parseInt(id)] = Integer.parseInt(slw);
            appState.pagesSizePortraitHeight[Integer.parseInt(id)] = Integer.parseInt(sph);
            appState.pagesSizePortraitWidth[Integer.parseInt(id)] = Integer.parseInt(spw);
            // The landscape page is flagged 1 and uses the slw and slh sizes with the ssplw and
            // ssplh values.
            appState.pagesLandscape[Integer.parseInt(id)] = new EvroToPage(appState.activity, appState.activity.getApplicationContext(), nl,
                e.getAttribute("name"), 
                id, 
                1, 
                e.getAttribute("landscapebackcolor"), 
                e.getAttribute("landscapeimage"), 
                Integer.parseInt(e.getAttribute("slw")), 
                Integer.parseInt(e.getAttribute("slh")), 
                pagelink, 
                e.getAttribute("ssp"), 
                e.getAttribute("ssplw"), 
                e.getAttribute("ssplh"), 
                e.getAttribute("sspaat"), 
                e.getAttribute("sspb"), 
                videoview
              );
            // The portrait page is flagged 0 and uses the spw and sph sizes with the ssppw and
            // sspph values.
            appState.pagesPortrait[Integer.parseInt(id)] = new EvroToPage(appState.activity, appState.activity.getApplicationContext(), nl,
                e.getAttribute("name"), 
                id, 
                0, 
                e.getAttribute("portraitbackcolor"), 
                e.getAttribute("portraitimage"), 
                Integer.parseInt(e.getAttribute("spw")), 
                Integer.parseInt(e.getAttribute("sph")), 
                pagelink, 
                e.getAttribute("ssp"), 
                e.getAttribute("ssppw"), 
                e.getAttribute("sspph"), 
                e.getAttribute("sspaat"), 
                e.getAttribute("sspb"), 
                videoview
              );
          } else if ("".equals(pagelink) && orientation == 0) {                
            // Passes appState.height then appState.width, swapped relative to the portrait call
            // below, and leaves the five ssp values empty.
            appState.pagesLandscape[Integer.parseInt(id)] = new EvroToPage(appState.activity, appState.getApplicationContext(), nl,
                e.getAttribute("name"), 
                id, 
                1, 
                e.getAttribute("landscapebackcolor"), 
                e.getAttribute("landscapeimage"), 
                appState.height, 
                appState.width, 
                pagelink, 
                "", 
                "", 
                "", 
                "", 
                "",
                videoview
              );
            appState.pagesPortrait[Integer.parseInt(id)] = new EvroToPage(appState.activity, appState.getApplicationContext(), nl,
                e.getAttribute("name"), 
                id, 
                0, 
                e.getAttribute("portraitbackcolor"), 
                e.getAttribute("portraitimage"), 
                appState.width, 
                appState.height, 
                pagelink, 
                "", 
                "", 
                "", 
                "", 
                "", 
                videoview
              );
            }
          } catch (NumberFormatException e1) {
            // Only logs the error, so slots assigned before the failing parse keep their new
            // values.
            e1.printStackTrace();
          }                
        }
      }        
      // The result is always null; the work is the side effect on appState.
      return null;
    }//end doInBackground
    
    @Override
    protected void onPostExecute(String file_url) {
      // Drops both references once the task is done, so the finished task no longer holds the
      // application object.
      appState = null;
      context = null;
    }//end onPostExecute()
}
