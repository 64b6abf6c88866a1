// Stand-in for Millennial Media's MMAd: the ad a request listener is told about.
package com.millennialmedia.android;

public interface MMAd {
}
