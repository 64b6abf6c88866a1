// Stand-in for Millennial Media's MMRequest: a request carries nothing here.
package com.millennialmedia.android;

public class MMRequest {
}
