package com.dordador.autoproxy;

import android.util.SparseBooleanArray;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Scanner;

/**
 * Sends an HTTP CONNECT request through the proxy for each port, to one fixed host, and records
 * whether the proxy answered with 403.
 */
public class ProxyPortTester {
	
	private static final String TAG = "tproxy-PT";
	private Proxy proxy;
	private SparseBooleanArray portsAllowed;

	ProxyPortTester(Proxy proxy){
		portsAllowed = new SparseBooleanArray();
		this.proxy = proxy;
	}
	
	/**
	 * Any connection or I/O failure is printed and swallowed, leaving those ports unrecorded.
	 */
	public void checkProxyPorts(int[] ports){
		try {
			Socket proxy_socket = new Socket(proxy.getHost(), proxy.getPort());

			// send and get proxy response to test correct connectivity
			if (proxy_socket != null && proxy_socket.isConnected()) {
				
				checkPorts(proxy_socket, ports);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Ports that were never checked return false, the SparseBooleanArray default.
	 */
	public Boolean isPortAllowed(int port){
		return portsAllowed.get(port) ;
	}
	
	private void checkPorts(Socket connection, int[] ports) throws IOException{
		for (int i = 0; i < ports.length; i++){
			// A CONNECT that the proxy accepts turns the connection into a tunnel, so each port
			// after the first is asked on a new connection.
			if (i > 0)
				connection = new Socket(proxy.getHost(), proxy.getPort());
			try {
				DataOutputStream os = new DataOutputStream(connection.getOutputStream());
				Scanner s = new Scanner(connection.getInputStream());
				String request = "CONNECT " + "google.com" + ":" + ports[i] + " HTTP/1.1\n\n";
				try{
					os.writeBytes(request);
					os.flush();
				} catch(IOException e){
					// The request goes again on a new connection, and its answer is read there.
					connection.close();
					connection = new Socket(proxy.getHost(), proxy.getPort());
					os = new DataOutputStream(connection.getOutputStream());
					s = new Scanner(connection.getInputStream());
					os.writeBytes(request);
					os.flush();
				}
				portsAllowed.append(ports[i], isAllowed(s));
			} finally {
				// Closing the socket closes its streams too.
				connection.close();
			}
		}
	}
	
    /**
     * Reads the status line of the proxy's answer. HTTP followed by 403 marks the port as refused,
     * and a read error also counts as refused.
     */
    private boolean isAllowed(Scanner response){
    	boolean result = true;
		try {
			if (response.hasNextLine()) {
				String data = response.nextLine();
				if (data.matches(".*(HTTP).*(403).*"))
					result = false;
				
			}
		} catch (Exception e) {
			android.util.Log.e(TAG, e.getMessage());
			result = false;
		}
		return result;
    }
}
