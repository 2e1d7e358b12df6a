// Stand-in for the share SDK that no registry serves: it hands the share to Android's own ACTION_SEND chooser.
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

// Lets the caller change what is shared to the chosen platform.
public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
