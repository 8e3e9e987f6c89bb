// Stand-in for rn-fetch-blob's com.RNFetchBlob.RNFetchBlobPackage: its modules need React Native's real bridge and JS side; it adds no modules here.
package com.RNFetchBlob;

import com.facebook.react.shell.MainReactPackage;

/** Like React Native's own MainReactPackage stand-in, it adds no modules and no view managers. */
public class RNFetchBlobPackage extends MainReactPackage {
}
