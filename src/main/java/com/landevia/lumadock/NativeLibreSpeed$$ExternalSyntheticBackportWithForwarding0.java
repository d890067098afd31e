/*
 * Declares an empty final class with no members or behavior.
 */
package com.landevia.lumadock;

public final class NativeLibreSpeed$$ExternalSyntheticBackportWithForwarding0 {
}
