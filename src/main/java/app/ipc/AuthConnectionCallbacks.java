/*
 * An empty final type whose only content is implementing Marker.
 */
package app.ipc;

import app.common.Marker;

public final class AuthConnectionCallbacks implements Marker {
}
