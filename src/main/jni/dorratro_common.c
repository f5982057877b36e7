#include "dorratro_common.h"

static int is_space(uint16_t c) {
    return c == ' ' || (c >= '\t' && c <= '\r') || c == 0xA0 || (c >= 0x2000 && c <= 0x200A)
           || c == 0x3000;
}

static int is_upper(uint16_t c) {
    return (c >= 'A' && c <= 'Z') || (c >= 0xC0 && c <= 0xDE && c != 0xD7)
           || (c >= 0x391 && c <= 0x3A9) || (c >= 0x410 && c <= 0x42F);
}

/* Letters and digits: ASCII ones, and whatever lies beyond Latin-1's symbols but spaces. */
static int is_word_char(uint16_t c) {
    return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
           || (c >= 0xC0 && c != 0xD7 && c != 0xF7 && !is_space(c));
}

static int is_trailing_punctuation(uint16_t c) {
    return c == '.' || c == ',' || c == ';' || c == ':' || c == '!' || c == '?' || c == ')'
           || c == '"';
}

/* Whether s, n code units long, starts with the lower-case ASCII prefix, ignoring case. */
static int starts_with(const uint16_t *s, int n, const char *prefix) {
    int i;
    for (i = 0; prefix[i] != '\0'; i++) {
        uint16_t c;
        if (i >= n) {
            return 0;
        }
        c = s[i];
        if (c >= 'A' && c <= 'Z') {
            c += 'a' - 'A';
        }
        if (c != (uint16_t) prefix[i]) {
            return 0;
        }
    }
    return 1;
}

static const char *language_of(const uint16_t *s, int n) {
    int i, ko = 0, ja = 0, zh = 0, ru = 0;
    for (i = 0; i < n; i++) {
        uint16_t c = s[i];
        if ((c >= 0xAC00 && c <= 0xD7A3) || (c >= 0x1100 && c <= 0x11FF)
            || (c >= 0x3130 && c <= 0x318F)) {
            ko = 1;
        } else if (c >= 0x3040 && c <= 0x30FF) {
            ja = 1;
        } else if ((c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF)) {
            zh = 1;
        } else if (c >= 0x400 && c <= 0x4FF) {
            ru = 1;
        }
    }
    return ko ? "ko" : ja ? "ja" : zh ? "zh" : ru ? "ru" : "en";
}

int dorratro_find_entity(const uint16_t *text, int length, int touch_start, int touch_end,
                         dorratro_entity *entity) {
    int start = touch_start, end = touch_end, at, words = 1;

    if (touch_start < 0 || touch_start >= touch_end || touch_end > length) {
        return 0;
    }

    /* The whitespace-delimited token around the touched word, less trailing punctuation. */
    while (start > 0 && !is_space(text[start - 1])) {
        start--;
    }
    while (end < length && !is_space(text[end])) {
        end++;
    }
    while (end > start && is_trailing_punctuation(text[end - 1])) {
        end--;
    }
    for (at = start + 1; at < end - 1 && text[at] != '@'; at++) {
    }
    if (at < end - 1) {
        entity->type = "email";
    } else if (starts_with(text + start, end - start, "http://")
               || starts_with(text + start, end - start, "https://")
               || starts_with(text + start, end - start, "www.")) {
        entity->type = "url";
    } else {
        /* A capitalised word takes in the capitalised words one space away on either side. */
        start = touch_start;
        end = touch_end;
        if (is_upper(text[touch_start])) {
            while (start > 1 && text[start - 1] == ' ' && is_word_char(text[start - 2])) {
                int word = start - 2;
                while (word > 0 && is_word_char(text[word - 1])) {
                    word--;
                }
                if (!is_upper(text[word])) {
                    break;
                }
                start = word;
                words++;
            }
            while (end + 1 < length && text[end] == ' ' && is_upper(text[end + 1])) {
                end += 2;
                while (end < length && is_word_char(text[end])) {
                    end++;
                }
                words++;
            }
        }
        entity->type = words > 1 ? "name" : "word";
    }

    entity->start = start;
    entity->end = end;
    entity->language = language_of(text + start, end - start);
    return 1;
}
