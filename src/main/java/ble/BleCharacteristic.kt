package ble

/**
 * The breath sensor's GATT services, by the UUIDs the app's BLE code uses.
 */
enum class BleService(val uuid: String) {
    DeviceInformation("0000180a-0000-1000-8000-00805f9b34fb"),
    Battery("0000e000-0000-1000-8000-00805f9b34fb"),
    Control("0000c000-0000-1000-8000-00805f9b34fb"),
    Sensors("6e400000-b5a3-f393-e0a9-e50e24dcca9e")
}

/**
 * The sensor's characteristics. Those both generations share keep the UUIDs of the first generation's protocol
 * (BreathActivity): the sensor state is the power state (C001), the first generation's elbow value C004, its
 * auto-off C005 and its sensor-on time C006. The second generation's own ones follow in the same services.
 */
enum class BleCharacteristic(val service: BleService, val uuid: String) {
    FirmwareRevision(BleService.DeviceInformation, "00002a26-0000-1000-8000-00805f9b34fb"),
    BatteryLevel(BleService.Battery, "0000e001-0000-1000-8000-00805f9b34fb"),
    SensorState(BleService.Control, "0000c001-0000-1000-8000-00805f9b34fb"),
    ElbowValueG1(BleService.Control, "0000c004-0000-1000-8000-00805f9b34fb"),
    AutoOffG1(BleService.Control, "0000c005-0000-1000-8000-00805f9b34fb"),
    SensorOnTimeG1(BleService.Control, "0000c006-0000-1000-8000-00805f9b34fb"),
    ElbowValueG2(BleService.Control, "0000c007-0000-1000-8000-00805f9b34fb"),
    SensorOnTimeG2(BleService.Control, "0000c008-0000-1000-8000-00805f9b34fb"),
    AutoOffG2(BleService.Control, "0000c009-0000-1000-8000-00805f9b34fb"),
    DeviceOptionsWrite(BleService.Control, "0000c00a-0000-1000-8000-00805f9b34fb"),
    DeviceOptionsRead(BleService.Control, "0000c00b-0000-1000-8000-00805f9b34fb"),
    UntetheredRequest(BleService.Control, "0000c00c-0000-1000-8000-00805f9b34fb"),
    UntetheredRead(BleService.Control, "0000c00d-0000-1000-8000-00805f9b34fb"),
    BaseValue(BleService.Control, "0000c00e-0000-1000-8000-00805f9b34fb"),
    H2Value(BleService.Sensors, "6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
    TemperatureValue(BleService.Sensors, "6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
    HumidityValue(BleService.Sensors, "6e400004-b5a3-f393-e0a9-e50e24dcca9e"),
    CH4Value(BleService.Sensors, "6e400005-b5a3-f393-e0a9-e50e24dcca9e"),
    EnsH2Value(BleService.Sensors, "6e400006-b5a3-f393-e0a9-e50e24dcca9e"),
    BMEValue(BleService.Sensors, "6e400007-b5a3-f393-e0a9-e50e24dcca9e")
}
