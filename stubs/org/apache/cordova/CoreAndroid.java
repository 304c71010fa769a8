// Stand-in for Cordova's core plugin: a plugin whose web view receives the "telephone" messages its
// phone-state receiver posts.
package org.apache.cordova;

import unnamed.WebPlugin;

public final class CoreAndroid extends WebPlugin {
}
