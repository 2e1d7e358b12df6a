// Stand-in for the share SDK that no registry serves: it hands the share to Android's own ACTION_SEND chooser.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

public class OnekeyShare {
	private String address, title, titleUrl, text, site, siteUrl, imagePath, imageUrl, url, platform;
	private boolean silent;
	private ShareContentCustomizeCallback customizeCallback;

	public void setAddress(String address) { this.address = address; }
	public void setTitle(String title) { this.title = title; }
	public void setTitleUrl(String titleUrl) { this.titleUrl = titleUrl; }
	public void setText(String text) { this.text = text; }
	public void setSite(String site) { this.site = site; }
	public void setSiteUrl(String siteUrl) { this.siteUrl = siteUrl; }
	public void setImagePath(String imagePath) { this.imagePath = imagePath; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
	public void setUrl(String url) { this.url = url; }
	public void setSilent(boolean silent) { this.silent = silent; }
	public void setPlatform(String platform) { this.platform = platform; }
	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) { this.customizeCallback = callback; }

	// Shares at once to the set platform when silent, else lets the user choose one from a list.
	public void show(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (silent && platform != null) {
					share(context, new Platform(platform));
					return;
				}
				// The list here is fixed to these three, and a pick opens Android's ACTION_SEND
				// chooser; the real OnekeyShare lists the platforms configured for the share SDK
				// and shares through each platform's own API.
				final Platform[] platforms = { new SinaWeibo(), new TencentWeibo(), new Platform("Email") };
				String[] names = new String[platforms.length];
				for (int i = 0; i < platforms.length; i++)
					names[i] = platforms[i].getName();
				new AlertDialog.Builder(context).setTitle(title).setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						share(context, platforms[which]);
					}
				}).show();
			}
		});
	}

	private void share(Context context, Platform chosen) {
		Platform.ShareParams params = new Platform.ShareParams();
		params.setText(text);
		if (customizeCallback != null)
			customizeCallback.onShare(chosen, params);
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, params.getText());
		context.startActivity(Intent.createChooser(send, chosen.getName()));
	}
}
