// Stand-in for Flutter's Android embedding, which Maven Central does not serve: just what MainActivity calls.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    /**
     * Flutter's DartExecutor itself implements BinaryMessenger; here it holds one.
     */
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
