// Stand-in for the Flutter engine, under the obfuscated name MainActivity uses: k() gives its Dart
// executor, whose j() gives the binary messenger that the channels talk through.
package io.flutter.embedding.engine;

import n0.BinaryMessenger;

public class a_2 {

    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor k() {
        return dartExecutor;
    }

    public static class DartExecutor {

        private final BinaryMessenger messenger = new BinaryMessenger();

        public BinaryMessenger j() {
            return messenger;
        }
    }
}
