/*
 * Shows an external video input by broadcasting an intent rather than drawing a view: start sends
 * the region's position, size and a numeric source id with isOpen true, and stop sends isOpen
 * false. The widget has no view and cannot transition, and it reports loaded only when its paused
 * flag is set and the client reports external source support.
 */
package app.player.media;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import uk.org.galrivio.xmds.XmdsClient;

public class ExternalSourceWidget extends Media {
	public final String logTag = "XFA:PhilipsVideoIn";
	@Override
	public void initialise() {
		super.initialise();
	}
	@Override
	public boolean isLoaded() {
		if( !isPaused()) return false;

		if( !XmdsClient.isExternalSourceSupported()){
			return false;
		}
		return true;

	}

	@Override
	public boolean isTransitionCapable() {
		return false;
	}

	@Override
	public View getView() {
		return null;
	}

	@Override
	public boolean hasView() {
		return false;
	}

	@SuppressLint("WrongConstant")
	@Override
	public void start(int position) throws Exception {
		if(player!=null){

			// The sourceId option is lowercased before matching, so "HDMI2" and "hdmi2" give the
			// same id; a name with no case of its own, including the default "hdmi", takes the
			// default branch.
			String sourceName = getOptions().getString("sourceId", "HDMI").toLowerCase();

			int src = 6;

			// Map the configured source name to the source id sent with the broadcast
			switch (sourceName) {
				case "rgb": src = 5; break;
				case "hdmi2": src = 6; break;
				case "ops": src = 11; break;
				case "dp": src = 10; break;
				case "dvi": src = 14; break;
				case "hdmi3": src = 15; break;
				case "hdmi4": src = 25; break;
				default: src = 13; break;
			}


			Intent local = new Intent();
			local.setAction("php.intent.action.EXTERNAL_SOURCE_VIEW");
			local.putExtra("isOpen", true);
			local.putExtra("x_position", left);
			local.putExtra("y_position", top);
			local.putExtra("width", width);
			local.putExtra("height", height);
			local.putExtra("source", src);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				local.addFlags(16777216);
			}

			player.sendBroadcast(local);

		}
		super.start(position);

	}
	@Override
	public void stop() {
		if(player!=null){
			// Closing needs only the flag, so no geometry or source is sent.
			Intent local = new Intent();
			local.setAction("php.intent.action.EXTERNAL_SOURCE_VIEW");
			local.putExtra("isOpen", false);
			player.sendBroadcast(local);
		}
		super.stop();
	}

}
