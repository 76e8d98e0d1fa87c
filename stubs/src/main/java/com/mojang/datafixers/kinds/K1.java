// Stand-in for DataFixerUpper: type-constructor marker.
package com.mojang.datafixers.kinds;

public interface K1 {
}
