package ble

/** A read of one characteristic waiting for its reply. */
class ReadQuery(
    val characteristic: BleCharacteristic,
    val priority: Boolean = true,
    val callback: (Result<ByteArray>) -> Unit
)

/** A write of a value to one characteristic waiting for its confirmation. */
class WriteQuery(
    val characteristic: BleCharacteristic,
    val value: ByteArray,
    val priority: Boolean = true,
    val callback: (Boolean) -> Unit
)
