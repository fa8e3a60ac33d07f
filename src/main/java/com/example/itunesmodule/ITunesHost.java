/*
 * Plain holder for one discovered iTunes library: its addressing details, display names and
 * zeroconf ServiceInfo. port and code start out null, and the constructor does not set info.
 * BackendService.setLibrary reads ipAddr, code and info, so those must be filled before a host is
 * passed there.
 */
package com.example.itunesmodule;

import javax.jmdns.ServiceInfo;

public class ITunesHost {

    public String address;
    public String   port;
    public String   code;    
    
    public String   title;
    public String   addr;
    public String   library;

    public String   ipAddr;
    public String   niceName;

    public ServiceInfo info;
	
    public ITunesHost(String address, String title, String addr, String library, 
                String ipAddr, String niceName) {
    	port = null;
    	code = null;
        this.address = address;
        this.title   = title;
        this.addr    = addr;
        this.library = library;
        
        this.ipAddr  = ipAddr;
        this.niceName = niceName;
    }
}
