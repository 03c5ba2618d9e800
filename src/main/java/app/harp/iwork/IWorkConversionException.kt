package app.harp.iwork

/**
 * Ошибка преобразования iWork-файла с машиночитаемой причиной.
 */
class IWorkConversionException(
    val reason: Reason,
    message: String = reason.name,
) : Exception(message) {
    /**
     * The machine-readable cause. When no message is passed, the exception message is the
     * constant's name, e.g. "NOT_IWORK".
     */
    enum class Reason {
        /** Файл не ZIP или не является распознанным iWork-документом. */
        NOT_IWORK,

        /** Файл является iWork-документом, но не того приложения, которое выбрано для загрузки. */
        WRONG_KIND,

        /** Документ не удалось прочитать. */
        UNREADABLE,

        /** В документе нет читаемого текста. */
        NO_READABLE_TEXT,

        /** Извлечённый текст слишком велик. */
        TEXT_TOO_LARGE,
    }
}
