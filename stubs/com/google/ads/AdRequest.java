/* Stand-in for the ad service's AdRequest: it carries nothing. */
package com.google.ads;

public class AdRequest {
}
