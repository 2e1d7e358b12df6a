/*
 * Opens the ShareSDK one-key share dialog when JavaScript calls the "doShare" action. execute
 * reads three strings and passes them to doShare, which shows the dialog without silent mode and
 * without a preset platform. showOnekeyshare builds a fresh OnekeyShare and shows it on the
 * plugin's activity. For Sina and Tencent Weibo, a callback replaces the share text with the title
 * followed by a link suffix.
 */
package org.apache.cordova.share;

import android.app.Activity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Share extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean  pluginResult = true;
		   if (action.equals("doShare")) {   
			   // getString throws JSONException if fewer than three arguments are given, and
			   // execute passes that exception on to Cordova.
			   String myurl = args.getString(0);
			   String mytitle = args.getString(1);
			   String mycontent = args.getString(2);
			   pluginResult = doShare(myurl,mytitle,mycontent);
		     
		   }
		   return pluginResult;
		 }
	public  boolean doShare(String url,String title,String content){ 
		// With a null platform and silent set to false, the user picks the target platform in the
		// dialog.
		showOnekeyshare(null, false,url,title,content);
		return true;
	}
	// 打开一键分享界面
	public void showOnekeyshare(String platform, boolean silent,String shareUrl,String shareContentString,String sharePicUrl) {
		// A new instance is created on each call, so no settings carry over from an earlier share.
		OnekeyShare oks = new OnekeyShare();
		
		// address是接收短信的手机号码
		oks.setAddress("");

		// title标题，在印象笔记、邮箱、信息、微信、人人网和QQ空间使用，否则可以不提供
		oks.setTitle(shareContentString);

		// titleUrl是标题的网络链接，仅在人人网和QQ空间使用，否则可以不提供
		oks.setTitleUrl(shareUrl);

		// text是分享文本，所有平台都需要这个字段
		oks.setText(shareContentString);

		// site是分享此内容的网站名称，仅在QQ空间使用，否则可以不提供
		oks.setSite("site.example");

		// siteUrl是分享此内容的网站地址，仅在QQ空间使用，否则可以不提供
		oks.setSiteUrl(shareUrl);
		
		oks.setImagePath(null);
		// imageUrl是图片的网络路径
		oks.setImageUrl(sharePicUrl);
		oks.setUrl(shareUrl);
		
		// 是否直接分享（true则直接分享）
		oks.setSilent(silent);
		// 新浪微博和腾讯微博的分享文本由ShareContentCustomizeDemo拼接
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo(shareUrl, shareContentString));

		// 指定分享平台，和slient一起使用可以直接分享到指定的平台
		if (platform != null) {
			oks.setPlatform(platform);
		}

		oks.show(getContext());
	}

	// 新浪微博和腾讯微博分享时，将标题与链接拼接为分享文本
	public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {
       
                /**
                 * The empty defaults keep the text built in onShare free of "null" when either
                 * constructor argument is null.
                 */
                public String c_title = "",c_url = "";

                /**
                 * For example, url "u" and title "Hi" give the Weibo text "Hi 详情：u".
                 */
                public ShareContentCustomizeDemo(String url,String title){
                        if(url!=null){
                                c_url = " 详情："+url;
                        }
                        if(title!=null){
                                c_title = title;
                        }
                }

                @Override
                public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                        if (SinaWeibo.NAME.equals(platform.getName())
                                        || TencentWeibo.NAME.equals(platform.getName())) {
                                // All other platforms keep the text set in showOnekeyshare.
                                paramsToShare.setText(c_title+c_url);
                        }
                }

        }
	private Activity getContext() {
		return this.cordova.getActivity();
	}

}
