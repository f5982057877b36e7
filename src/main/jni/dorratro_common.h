#ifndef DORRATRO_COMMON_H
#define DORRATRO_COMMON_H

#include <stdint.h>

/* An entity found in a text: offsets in UTF-16 code units, its type and its language. */
typedef struct {
    int start;
    int end;
    const char *type;
    const char *language;
} dorratro_entity;

/*
 * Finds the entity that holds the touched word text[touch_start, touch_end) of a text of length
 * code units. Returns 0, leaving entity alone, unless 0 <= touch_start < touch_end <= length.
 */
int dorratro_find_entity(const uint16_t *text, int length, int touch_start, int touch_end,
                         dorratro_entity *entity);

#endif
