/*
 * Holds a DoodleNoteLayout reference as a DoodleCallbacks.DoodleCallback and declares no methods
 * itself.
 */
package com.zennolia.xsrmservice.doodle;

class DoodleCallbackAdapter implements DoodleCallbacks.DoodleCallback {
   final DoodleNoteLayout toolbar;

   DoodleCallbackAdapter(DoodleNoteLayout toolbar) {
      this.toolbar = toolbar;
   }
}
