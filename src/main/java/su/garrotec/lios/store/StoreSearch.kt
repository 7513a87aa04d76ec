package su.garrotec.lios.store

import su.garrotec.lios.Capability

/**
 * Поиск по каталогу: регистро-устойчиво, ё и е не различаются,
 * с ранжированием (точное совпадение имени выше «найдено где-то в описании»).
 * Без нечёткого сравнения.
 */
object StoreSearch {

    /**
     * Нормализация: нижний регистр, ё→е. Кириллица и латиница одинаково.
     */
    fun norm(s: String): String =
        s.lowercase().replace('ё', 'е')

    /**
     * Only letters, digits and dots survive, so an id like "a.b" stays one token. At most 8 tokens
     * are used; a blank query gives none.
     */
    private fun tokens(s: String): List<String> =
        norm(s).split(Regex("[^\\p{L}\\p{N}.]+")).filter { it.isNotEmpty() }.take(8)

    /**
     * Ищет и ранжирует. Без текста — просто фильтры по категории/разрешениям.
     * Ранг: 100 — имя == токен; 40 — имя начинается с токена / слово имени;
     * 25 — имя содержит; 15 — id; 10 — категория; 5 — описание.
     */
    fun search(entries: List<StoreEntry>, query: StoreQuery): List<StoreEntry> {
        val qTokens = tokens(query.text)
        return entries.asSequence()
            .filter { query.category.isEmpty() ||
                StoreCategory.of(it.category).id == query.category }
            .filter { e ->
                val caps = e.permissions
                    .mapNotNull { Capability.byId(it) }.toSet()
                // Unknown permission ids are ignored. One capability from any avoided group
                // excludes the entry.
                query.avoid.none { bad -> bad.caps.any { it in caps } }
            }
            .mapNotNull { e ->
                if (qTokens.isEmpty()) return@mapNotNull e to 0
                val name = norm(e.name)
                val cat = norm(StoreCategory.of(e.category).title)
                val desc = norm(e.description)
                val id = norm(e.id)
                var score = 0
                // Each token scores once, by the first rule it meets. The score is the sum.
                // Example: "камера фото" against the name "камера" with "фото" in the description
                // gives 100 + 5 = 105.
                for (t in qTokens) {
                    score += when {
                        name == t -> 100
                        name.startsWith(t) || name.split(' ').any { it.startsWith(t) } -> 40
                        name.contains(t) -> 25
                        id.contains(t) -> 15
                        cat.startsWith(t) -> 10
                        desc.contains(t) -> 5
                        else -> return@mapNotNull null   // токен нигде не нашёлся → мимо
                    }
                }
                e to score
            }
            .sortedWith(compareByDescending<Pair<StoreEntry, Int>> { it.second }
                .thenBy { it.first.name })
            .map { it.first }
            .toList()
    }
}
