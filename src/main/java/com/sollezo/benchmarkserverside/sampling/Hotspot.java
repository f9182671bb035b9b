/*
 * Immutable record of one ranked method from compileResult, holding its self and inclusive counts,
 * their percentages of all samples, and example stacks.
 */
package com.sollezo.benchmarkserverside.sampling;

import java.util.List;

public record Hotspot(
        /** 完整限定名，如 com.example.Foo.method() */
        String method,
        /** 排除空闲样本后，以该方法为首个非排除帧的采样数 */
        int samples,
        /** 占全部采样的百分比 */
        double percentage,
        /** 总出现次数（包含在调用链上出现的次数） */
        int inclusiveSamples,
        double inclusivePercentage,
        /** 该方法出现的几个代表性调用栈（字符串形式） */
        List<String> exampleStacks
) {
}
