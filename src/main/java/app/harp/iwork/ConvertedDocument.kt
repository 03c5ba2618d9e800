package app.harp.iwork

/**
 * Результат преобразования iWork-файла: сгенерированный документ и уже нормализованное безопасное имя.
 */
data class ConvertedDocument(
    val data: ByteArray,
    val uploadName: String,
    val uploadMime: String,
)
