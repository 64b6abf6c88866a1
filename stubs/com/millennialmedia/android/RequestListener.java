// Stand-in for Millennial Media's RequestListener, with RequestListenerImpl, whose methods do
// nothing so that callers override only what they need.
package com.millennialmedia.android;

public interface RequestListener {

    void requestCompleted(MMAd ad);

    void requestFailed(MMAd ad, MMException error);

    class RequestListenerImpl implements RequestListener {
        @Override
        public void requestCompleted(MMAd ad) {
        }

        @Override
        public void requestFailed(MMAd ad, MMException error) {
        }
    }
}
