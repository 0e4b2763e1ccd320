package com.beldebex.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register the native share-target plugin.
    registerPlugin(ShareTargetPlugin.class);
    // In-app device key (Keystore/StrongBox, non-exportable).
    registerPlugin(DeviceKeyPlugin.class);
    // Play Integrity attestation.
    registerPlugin(AttestationPlugin.class);
    // Plugins have to be registered before super.onCreate, which sets up the bridge from the
    // registered list.
    super.onCreate(savedInstanceState);
    // Cold-start: a share may have launched the activity.
    stashShare(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Warm-start: app already running.
    if (stashShare(intent)) {
      ShareTargetPlugin plugin = (ShareTargetPlugin) getBridge().getPlugin("ShareTarget").getInstance();
      if (plugin == null) return;
      String type = intent.getType();
      if (type != null && type.startsWith("image/")) {
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) {
          plugin.notifySharedImage(stream.toString());
        }
      } else {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
          plugin.notifyShared(text);
        }
      }
    }
  }

  /** Stash any incoming share intent. Returns true if a share was present. */
  private boolean stashShare(Intent intent) {
    if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return false;
    String type = intent.getType();
    if (type != null && type.startsWith("image/")) {
      // image/* never touches the text path.
      Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (stream == null) return false;
      ShareTargetPlugin.stashImage(stream.toString());
      return true;
    }
    if (!"text/plain".equals(type)) return false;
    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
    ShareTargetPlugin.stash(text);
    // This mirrors the check in stash, so blank text fires no event.
    return text != null && !text.trim().isEmpty();
  }
}
