package apm.sdk.impl.core;

interface ILeakAnalyzer {
    String analyze(in List<String> keys, String heapFilePath);
}
