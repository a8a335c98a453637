/*
 * Turns a typed number into a chat deep link that opens when the button is tapped. At the same
 * time, a background thread downloads a web page, reads JSON from its elements of class "tit" and
 * hands the result to the UI thread as a dialog. The dialog appears only when isOpen is "true" and
 * the activity is still alive, and its two buttons launch further view intents.
 */
package com.mycompany.myapp;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MainActivity extends Activity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		//传入包名，打印log
		ADRTLogCatReader.onContext(this, "com.aide.ui");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Button qqchat = (Button) findViewById(R.id.btn);
		EditText qq = (EditText)findViewById(R.id.qq);
		ChatClickListener gotoqqlistener = new ChatClickListener(qq);
		qqchat.setOnClickListener(gotoqqlistener);
		NoticeFetcher fetcher=new NoticeFetcher();
		
		// The Jsoup request blocks, so it runs off the main thread. The thread is not tied to the
		// activity lifecycle, which is why the dialog task checks isFinishing and isDestroyed.
		new Thread(fetcher).start();
	}
	class ChatClickListener implements Button.OnClickListener{
		private final EditText qq;

		ChatClickListener(EditText qq) {this.qq = qq;}

		@Override
		public void onClick(View view) {
			// The field text is appended as typed, so an empty field gives a link ending in
			// "uin=".
			String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq.getText().toString();
			Intent intent = new Intent();
			intent.setData(Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try{
				// If no installed app handles this scheme, the exception is printed and the tap
				// does nothing.
				startActivity(intent);
			}
			catch(ActivityNotFoundException e){
				e.printStackTrace();
			}
		}
		
	}
	class NoticeFetcher implements Runnable{
		@Override
		public void run(){
			try{
				//公告页中class为tit的元素内容是JSON：isOpen、title、message
				Document document=Jsoup.connect(System.getProperty("notice.url", "https://sharechain.qq.com/SHARECHAIN_DOC_ID")).get();
				// If no element has class "tit", this is an empty string, which the JSONObject
				// constructor rejects with JSONException.
				String content=document.getElementsByClass("tit").text();
				try{
					JSONObject jsonObject=new JSONObject(content);
					// getString throws when a key is missing, so all three keys must be present or
					// no dialog is shown.
					String isOpen = jsonObject.getString("isOpen");
					String title = jsonObject.getString("title");
					String message = jsonObject.getString("message");
					// Dialogs must be built on the main thread, so the values are handed over
					// through runOnUiThread.
					runOnUiThread(new NoticeDialogTask(isOpen,title,message));

				}
				catch(JSONException e){
					e.printStackTrace();

				}


			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
		class NoticeDialogTask implements Runnable{
			final private String isOpen;
			final private String title;
			final private String message;


			NoticeDialogTask(String isOpen,String title,String message){
				this.isOpen=isOpen;
				this.title=title;
				this.message=message;

			}
			@Override
			public void run(){
				// The comparison is case-sensitive, so "True" suppresses the dialog.
				if(this.isOpen.equals("true") && !isFinishing() && !isDestroyed()){
					AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(title);
					builder.setMessage(message);
					// The back key cannot dismiss the dialog; only its two buttons close it.
					builder.setCancelable(false);
					builder.setNegativeButton("加入互赞Q群", new JoinGroupClickListener());
					builder.setPositiveButton("去领赞", new WebsiteClickListener());
					builder.show();
				}
			}
			class JoinGroupClickListener implements DialogInterface.OnClickListener{
				@Override
				public void onClick(DialogInterface dialog, int which){
					Uri uri = Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3DGROUP_KEY");
		            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try{
						startActivity(intent);
					}
					catch(ActivityNotFoundException e){
						e.printStackTrace();
					}
				}
			}
			class WebsiteClickListener implements DialogInterface.OnClickListener{
				@Override
				public void onClick(DialogInterface dialog, int which){
					Uri uri = Uri.parse("http://shop.example");
					Intent intent=new Intent(Intent.ACTION_VIEW,uri);
					startActivity(intent);
				}
				
			}
		}
		private void URLEncoder(String param){
		}
	}
}
