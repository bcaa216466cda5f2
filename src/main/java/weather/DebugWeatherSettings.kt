package weather

/** Weather that a debug session forces on the model; nothing is forced by default. */
class DebugWeatherSettings
