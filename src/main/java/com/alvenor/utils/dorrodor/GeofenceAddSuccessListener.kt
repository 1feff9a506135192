/*
 * Chains a geofence add onto an earlier task: when that task succeeds, the stored request is built
 * and registered under the given PendingIntent. The add's own outcome only reaches the shared
 * no-op and error-logging listeners.
 */
package com.alvenor.utils.dorrodor

import android.app.PendingIntent

import app.dorrodor.util.ErrorLogger
import app.dorrodor.util.NoOpSuccessListener

import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.tasks.OnSuccessListener

class GeofenceAddSuccessListener<TResult>(private val geofencingClient: GeofencingClient, private val geofenceRequestBuilder: GeofencingRequest.Builder, private val pendingIntent: PendingIntent) : OnSuccessListener<TResult> {
    override fun onSuccess(result: TResult) {
        geofencingClient.addGeofences(geofenceRequestBuilder.build(), pendingIntent)
                .addOnSuccessListener(NoOpSuccessListener)
                .addOnFailureListener(ErrorLogger)
    }
}
