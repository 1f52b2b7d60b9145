/*
 * Creates an order from a draft only after the draft passes its own validation; a draft with an
 * error never reaches the repository.
 */
package com.talveto.pos.domain.usecase

import com.talveto.pos.core.AppError
import com.talveto.pos.core.AppResult
import com.talveto.pos.domain.model.NewOrderDraft
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.validationError
import com.talveto.pos.domain.repository.OrderRepository
import javax.inject.Inject

/**
 * Validates a [NewOrderDraft] and persists it as a [NewOrderDraft] -> [Order]
 * transition.
 */
class CreateOrderUseCase @Inject constructor(
    private val repository: OrderRepository,
) {
    suspend operator fun invoke(draft: NewOrderDraft): AppResult<Order> {
        // A non-null result is the validation message, wrapped as a Validation failure; null means
        // the draft is valid.
        val validationError = draft.validationError()
        if (validationError != null) {
            return AppResult.Failure(AppError.Validation(validationError))
        }
        return repository.createOrder(draft)
    }
}
