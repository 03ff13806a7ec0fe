/*
 * Checks whether a named host answers a reachability probe within ten seconds, returning false
 * when it does not or when lookup or probing throws.
 */
package com.zendanor.denonclub;

import java.net.InetAddress;

public class AppStatus {

	public static boolean main(String args) {
		boolean ret = false;
		try {
			boolean res = InetAddress.getByName(args).isReachable(10000);
			System.out.println("Is host reachable? " + res);
			if(res == true) {
                ret = true;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
