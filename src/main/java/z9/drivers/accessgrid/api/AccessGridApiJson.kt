/*
 * Converts the package's request, response, webhook and template types to and from JSON strings
 * through one Jackson ObjectMapper held by each instance. Most types get a pair of methods: an
 * overloaded toJsonStr that writes and a to<Type> method that reads. Every method delegates
 * straight to the mapper, so the settings made at construction decide how all of them treat nulls,
 * extra fields and unknown enum values. No call order is needed. Malformed input makes the readers
 * throw Jackson's exceptions.
 */
package z9.drivers.accessgrid.api

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

/**
 * Each instance builds and configures its own mapper, so reusing one instance avoids repeating
 * that setup.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
class AccessGridApiJson {

    /**
     * The mapper is configured only inside this block, before the field is assigned, so every
     * converter sees the same settings.
     */
    private val objectMapper = ObjectMapper().also {
        // The Kotlin module lets Jackson build Kotlin classes through their primary constructors,
        // respecting default parameter values and nullability.
        it.registerKotlinModule()
        // Null properties are left out of the output, so a null field produces no key at all
        // rather than "key": null.
        it.setSerializationInclusion(JsonInclude.Include.NON_NULL)
        // Fields in incoming JSON that have no matching property are skipped instead of making the
        // read fail.
        it.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        // An enum string that the enum type does not declare is read as null instead of raising an
        // error.
        it.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)
    }

    fun toJsonStr(o: AccessPassDto): String = objectMapper.writeValueAsString(o)

    fun toAccessPassDto(jsonStr: String): AccessPassDto = objectMapper.readValue(jsonStr, AccessPassDto::class.java)

    fun toAccessPassDtoList(jsonStr: String): List<AccessPassDto> {
        // The anonymous TypeReference keeps the element type past erasure; reading with
        // List::class.java would give a list of maps, not AccessPassDto objects.
        val listType = object : TypeReference<List<AccessPassDto>>() {}
        return objectMapper.readValue(jsonStr, listType)
    }

    /**
     * This writer has its own name instead of being another toJsonStr overload; it writes a JSON
     * array, the shape toAccessPassDtoList reads back.
     */
    fun toJsonStr_AccessPassDtoList(o: List<AccessPassDto>): String = objectMapper.writeValueAsString(o)

    fun toJsonStr(o: ListAccessPassesResponseDto): String = objectMapper.writeValueAsString(o)

    fun toListAccessPassesResponseDto(jsonStr: String): ListAccessPassesResponseDto = objectMapper.readValue(jsonStr, ListAccessPassesResponseDto::class.java)

    fun toJsonStr(o: IssueAccessPassRequest): String = objectMapper.writeValueAsString(o)

    fun toIssueAccessPassRequest(jsonStr: String): IssueAccessPassRequest = objectMapper.readValue(jsonStr, IssueAccessPassRequest::class.java)

    fun toJsonStr(o: IssueAccessPassResponseDto): String = objectMapper.writeValueAsString(o)

    fun toIssueAccessPassResponseDto(jsonStr: String): IssueAccessPassResponseDto = objectMapper.readValue(jsonStr, IssueAccessPassResponseDto::class.java)

    fun toJsonStr(o: UpdateAccessPassRequest): String = objectMapper.writeValueAsString(o)

    fun toUpdateAccessPassRequest(jsonStr: String): UpdateAccessPassRequest = objectMapper.readValue(jsonStr, UpdateAccessPassRequest::class.java)

    fun toJsonStr(o: CardTemplateDto): String = objectMapper.writeValueAsString(o)

    fun toCardTemplateDto(jsonStr: String): CardTemplateDto = objectMapper.readValue(jsonStr, CardTemplateDto::class.java)

    fun toJsonStr(o: CreateCardTemplateRequest): String = objectMapper.writeValueAsString(o)

    fun toCreateCardTemplateRequest(jsonStr: String): CreateCardTemplateRequest = objectMapper.readValue(jsonStr, CreateCardTemplateRequest::class.java)

    fun toJsonStr(o: CreateCardTemplateResponseDto): String = objectMapper.writeValueAsString(o)

    fun toCreateCardTemplateResponseDto(jsonStr: String): CreateCardTemplateResponseDto = objectMapper.readValue(jsonStr, CreateCardTemplateResponseDto::class.java)

    fun toJsonStr(o: ListPassTemplatePairsResponseDto): String = objectMapper.writeValueAsString(o)

    fun toListPassTemplatePairsResponseDto(jsonStr: String): ListPassTemplatePairsResponseDto = objectMapper.readValue(jsonStr, ListPassTemplatePairsResponseDto::class.java)

    fun toJsonStr(o: EventLogResponseDto): String = objectMapper.writeValueAsString(o)

    fun toEventLogResponseDto(jsonStr: String): EventLogResponseDto = objectMapper.readValue(jsonStr, EventLogResponseDto::class.java)

    fun toJsonStr(o: WebhookPayload): String = objectMapper.writeValueAsString(o)

    fun toWebhookPayload(jsonStr: String): WebhookPayload = objectMapper.readValue(jsonStr, WebhookPayload::class.java)

    fun toJsonStr(o: ListWebhooksResponseDto): String = objectMapper.writeValueAsString(o)

    fun toListWebhooksResponseDto(jsonStr: String): ListWebhooksResponseDto = objectMapper.readValue(jsonStr, ListWebhooksResponseDto::class.java)

    fun toJsonStr(o: CreateWebhookRequest): String = objectMapper.writeValueAsString(o)

    fun toCreateWebhookRequest(jsonStr: String): CreateWebhookRequest = objectMapper.readValue(jsonStr, CreateWebhookRequest::class.java)

    fun toJsonStr(o: CreateWebhookResponseDto): String = objectMapper.writeValueAsString(o)

    fun toCreateWebhookResponseDto(jsonStr: String): CreateWebhookResponseDto = objectMapper.readValue(jsonStr, CreateWebhookResponseDto::class.java)

    /**
     * Writes any string-keyed map, with each value serialised according to its runtime type; there
     * is no matching reader.
     */
    fun toJsonStr(o: Map<String, *>): String = objectMapper.writeValueAsString(o)

}
