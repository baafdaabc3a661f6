package jp.sn.alonesoft.tabnote2.dataclass

/**
 * Empty abstract base that lets NoteData and CheckListData be handled as one type.
 */
abstract class ContentsData
