/*
 * Holds one audio track's details, every field kept as a String.
 */
package com.altalin.BluetoothAutoConnect.Models

class SoundListModel(
  var id: String,
  var artist: String,
  var title: String,
  var data: String,
  var displayName:String,
  var duration: String
)
